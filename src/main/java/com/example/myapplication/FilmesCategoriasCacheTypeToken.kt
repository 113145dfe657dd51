/*
 * TypeToken subclass that keeps List<VodCategory> at runtime for Gson deserialization.
 */
package com.example.myapplication

import com.google.gson.reflect.TypeToken

internal class FilmesCategoriasCacheTypeToken : TypeToken<List<VodCategory>>()
