/*
 * Gson target for one agenda document: an update time plus its matches, both defaulting to empty.
 */
package com.example.myapplication

import com.google.gson.annotations.SerializedName

data class SportsAgendaFeed(
    @SerializedName("updated_at")
    val updatedAt: String = "",
    @SerializedName("jogos")
    val jogos: List<SportsMatch> = emptyList()
)
