/*
 * Holds one newspaper entry whose fields Gson maps by their @SerializedName keys.
 */
package com.example.myapplication

import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin provides a no-argument constructor and Gson keeps these
 * defaults for fields the JSON omits.
 */
data class Newspaper(
    @SerializedName("id") val id: String = "",
    @SerializedName("nome") val nome: String = "",
    @SerializedName("categoria") val categoria: String = "Desporto",
    @SerializedName("data") val data: String = "Hoje",
    @SerializedName("pais") val pais: String = "PT",
    @SerializedName("paginas") val paginas: Int = 0,
    @SerializedName("capa_url") val capaUrl: String = "",
    @SerializedName("pdf_url") val pdfUrl: String = ""
)
