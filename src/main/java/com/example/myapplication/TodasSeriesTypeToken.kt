/*
 * Gson type token used to parse a JSON array into List<SeriesItem>.
 */
package com.example.myapplication

import com.google.gson.reflect.TypeToken

class TodasSeriesTypeToken : TypeToken<List<SeriesItem>>()
