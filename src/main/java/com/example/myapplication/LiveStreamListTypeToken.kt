/*
 * Gives Gson the generic List<LiveStream> type for deserializing JSON arrays.
 */
package com.example.myapplication

class LiveStreamListTypeToken : com.google.gson.reflect.TypeToken<List<LiveStream>>()
