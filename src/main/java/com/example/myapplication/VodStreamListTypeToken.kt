package com.example.myapplication

/**
 * Subclassing keeps List<VodStream> as a Gson type despite JVM generic erasure.
 */
class VodStreamListTypeToken : com.google.gson.reflect.TypeToken<List<VodStream>>()
