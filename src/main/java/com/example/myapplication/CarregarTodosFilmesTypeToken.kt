/*
 * Carries the generic type List<VodStream> for Gson to deserialize JSON arrays.
 */
package com.example.myapplication

import com.google.gson.reflect.TypeToken

class CarregarTodosFilmesTypeToken : TypeToken<List<VodStream>>()
