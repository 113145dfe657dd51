/*
 * Gson type token for parsing a JSON array of SeriesCategory.
 */
package com.example.myapplication

import com.google.gson.reflect.TypeToken

class SeriesCategoryListTypeToken : TypeToken<List<SeriesCategory>>()
