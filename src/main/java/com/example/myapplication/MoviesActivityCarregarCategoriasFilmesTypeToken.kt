/*
 * Carries the full List<VodCategory> type so Gson can deserialize JSON arrays into it.
 */
package com.example.myapplication

import com.google.gson.reflect.TypeToken

class MoviesActivityCarregarCategoriasFilmesTypeToken : TypeToken<List<VodCategory>>()
