package com.example.myapplication

import com.google.gson.reflect.TypeToken

/**
 * Gson TypeToken that keeps the List<SeriesItem> element type at runtime.
 */
class SeriesCacheTypeToken : TypeToken<List<SeriesItem>>()
