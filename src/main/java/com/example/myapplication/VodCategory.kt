/*
 * Holds a VOD category's id, name and parent id, mapped by Gson from snake_case JSON keys.
 */
package com.example.myapplication

import com.google.gson.annotations.SerializedName

data class VodCategory(
    @SerializedName("category_id") val categoryId: String,
    @SerializedName("category_name") val categoryName: String,
    @SerializedName("parent_id") val parentId: Int = 0
)
