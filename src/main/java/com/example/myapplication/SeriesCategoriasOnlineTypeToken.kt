/*
 * TypeToken subclass preserving List<SeriesCategory> despite erasure, as Gson needs at runtime.
 */
package com.example.myapplication

import com.google.gson.reflect.TypeToken

internal class SeriesCategoriasOnlineTypeToken : TypeToken<List<SeriesCategory>>()
