/*
 * Gson model of one series category, mapping category_id and category_name.
 */
package com.example.myapplication

import com.google.gson.annotations.SerializedName

data class SeriesCategory(
    @SerializedName("category_id") val categoryId: String,
    @SerializedName("category_name") val categoryName: String
)
