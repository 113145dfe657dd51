package com.example.myapplication

import com.google.gson.annotations.SerializedName

/**
 * One entry of get_live_categories.
 */
data class LiveCategory(
    @SerializedName("category_id") val categoryId: String = "",
    @SerializedName("category_name") val categoryName: String = ""
)
