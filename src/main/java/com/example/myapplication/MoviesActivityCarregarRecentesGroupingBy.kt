package com.example.myapplication

/**
 * Each string is its own key, so eachCount tallies repeated values.
 */
class MoviesActivityCarregarRecentesGroupingBy(
    private val source: Iterable<String>
) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    override fun keyOf(element: String): String = element
}
