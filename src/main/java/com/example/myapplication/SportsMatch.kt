/*
 * Holds one match record whose fields Gson fills from the JSON keys named in each SerializedName
 * annotation; every field has a Kotlin default value.
 */
package com.example.myapplication

import com.google.gson.annotations.SerializedName

data class SportsMatch(
    @SerializedName("id") val id: String = "",
    @SerializedName("data") val data: String = "Hoje",
    @SerializedName("hora") val hora: String = "",
    @SerializedName("liga") val liga: String = "",
    @SerializedName("equipa_casa") val equipaCasa: String = "",
    @SerializedName("equipa_fora") val equipaFora: String = "",
    @SerializedName("canal") val canal: String = "",
    @SerializedName("destaque") val destaque: Boolean = false
)
