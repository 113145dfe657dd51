/*
 * Keys every string by itself, so eachCount on this grouping yields how many times each distinct
 * string occurs.
 */
package com.example.myapplication

import kotlin.collections.Grouping

internal class SeriesCacheGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
