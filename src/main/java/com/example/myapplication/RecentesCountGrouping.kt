package com.example.myapplication

/** Grouping para contar séries por category_id em carregarRecentesSeries. */
class RecentesCountGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    /**
     * Identity key, so eachCount gives occurrences per category_id string.
     */
    override fun keyOf(element: String): String = element
}
