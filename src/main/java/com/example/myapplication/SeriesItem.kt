/*
 * Gson model of one series. series_id and rating arrive untyped and are turned into fixed types by
 * computed properties.
 */
package com.example.myapplication

import com.google.gson.annotations.SerializedName

data class SeriesItem(
    @SerializedName("num") val num: Any? = null,
    @SerializedName("name") val name: String = "",
    @SerializedName("series_id") private val rawSeriesId: Any? = null,
    @SerializedName("cover") val cover: String? = null,
    @SerializedName("plot") val plot: String? = null,
    @SerializedName("rating") private val rawRating: Any? = null,
    @SerializedName("category_id") val categoryId: String? = null,
    @SerializedName("last_modified") val lastModified: String? = null,
    @SerializedName("added") val added: String? = null, // A data de criação do registro no servidor
    @SerializedName("releaseDate") val releaseDate: String? = null // A data de lançamento da série
) {
    /**
     * Numbers are truncated to Int. Non-numeric strings such as "12a", or a missing value, become
     * 0.
     */
    val seriesId: Int
        get() = when (val r = rawSeriesId) {
            is Number -> r.toInt()
            is String -> r.toIntOrNull() ?: 0
            else -> 0
        }

    /**
     * A non-string rating is turned into text with toString. Gson reads untyped JSON numbers as
     * Double, so 7 becomes "7.0".
     */
    val rating: String?
        get() = when (val r = rawRating) {
            null -> null
            is String -> r
            else -> r.toString()
        }
}
