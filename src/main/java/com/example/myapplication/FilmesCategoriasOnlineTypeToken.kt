/*
 * Keeps the List<VodCategory> element type at runtime for Gson despite erasure.
 */
package com.example.myapplication

import com.google.gson.reflect.TypeToken

internal class FilmesCategoriasOnlineTypeToken : TypeToken<List<VodCategory>>()
