package com.example.myapplication

import com.google.gson.annotations.SerializedName

/**
 * One channel of the IPTV server's get_live_streams list, also kept as the recent-channel history.
 */
data class LiveStream(
    @SerializedName("num") val num: Int = 0,
    @SerializedName("name") val name: String = "",
    @SerializedName("stream_id") val streamId: Int = 0
)
