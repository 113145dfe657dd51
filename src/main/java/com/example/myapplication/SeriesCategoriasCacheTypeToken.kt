/*
 * Subclassing TypeToken keeps List<SeriesCategory> at runtime for Gson deserialization.
 */
package com.example.myapplication

import com.google.gson.reflect.TypeToken

internal class SeriesCategoriasCacheTypeToken : TypeToken<List<SeriesCategory>>()
