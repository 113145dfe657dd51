/*
 * Carries the generic type List<VodStream> for Gson to deserialize category movie arrays.
 */
package com.example.myapplication

import com.google.gson.reflect.TypeToken

class SelecionarCategoriaFilmesTypeToken : TypeToken<List<VodStream>>()
