/*
 * Carries the full List<VodStream> type so Gson can deserialize JSON arrays into it.
 */
package com.example.myapplication

import com.google.gson.reflect.TypeToken

class MoviesActivityCarregarContadoresTypeToken : TypeToken<List<VodStream>>()
