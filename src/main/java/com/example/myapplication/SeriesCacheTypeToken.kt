package com.example.myapplication

import com.google.gson.reflect.TypeToken

/**
 * Gson TypeToken that keeps the List<SeriesItem> element type at runtime.
 * Subclassing keeps List<SeriesItem> at runtime, which Gson needs despite type erasure.
 */
internal class SeriesCacheTypeToken : TypeToken<List<SeriesItem>>()
