/*
 * Gson fills this from the JSON keys "updated_at" and "jornais", and missing keys keep the empty
 * defaults.
 */
package com.example.myapplication

import com.google.gson.annotations.SerializedName

data class NewspaperFeed(
    @SerializedName("updated_at") val updatedAt: String = "",
    @SerializedName("jornais") val jornais: List<Newspaper> = emptyList()
)
