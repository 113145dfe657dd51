/*
 * TypeToken subclass preserving List<VodStream> at runtime so Gson can deserialize it.
 */
package com.example.myapplication

import com.google.gson.reflect.TypeToken

internal class FilmesRecentesTypeToken : TypeToken<List<VodStream>>()
