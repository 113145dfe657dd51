package com.example.myapplication

import com.google.gson.annotations.SerializedName

/**
 * One movie of the IPTV server's get_vod_streams list. Every field has a default, so Gson can use
 * the no-argument constructor; `added` is epoch seconds as text.
 */
data class VodStream(
    @SerializedName("name") val name: String = "",
    @SerializedName("stream_id") val streamId: Int = 0,
    @SerializedName("stream_icon") val streamIcon: String? = null,
    @SerializedName("added") val added: String? = null,
    @SerializedName("rating") val rating: String? = null,
    @SerializedName("rating_5based") val rating_5based: Double? = null,
    @SerializedName("category_id") val categoryId: String? = null
)
