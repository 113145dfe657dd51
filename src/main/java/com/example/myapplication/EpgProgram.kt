package com.example.myapplication

import com.google.gson.annotations.SerializedName

/**
 * One programme of a channel's EPG listing: start is a date text, start_timestamp epoch seconds.
 */
data class EpgProgram(
    @SerializedName("start") val start: String? = null,
    @SerializedName("start_timestamp") val startTimestamp: String? = null
)
