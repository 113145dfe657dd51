/*
 * Carries the generic type List<SeriesItem> for Gson to deserialize series arrays.
 */
package com.example.myapplication

import com.google.gson.reflect.TypeToken

class SelecionarCategoriaSeriesTypeToken : TypeToken<List<SeriesItem>>()
