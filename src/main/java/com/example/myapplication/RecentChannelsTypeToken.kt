/*
 * Gson type used by EagleTvConfig to read the recent-channel history list.
 */
package com.example.myapplication

class RecentChannelsTypeToken : com.google.gson.reflect.TypeToken<List<LiveStream>>()
