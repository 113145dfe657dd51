package com.example.myapplication

/**
 * One guide of the Extras screen; drawableName names its image in res/drawable.
 */
data class ExtraTutorial(
    val id: String,
    val category: String,
    val categoryLabel: String,
    val question: String,
    val hint: String,
    val drawableName: String
)
