package com.example.myapplication

/** Agrupa os category_id por si mesmos para contar séries por categoria em carregarContadoresSeries. */
class SeriesCountGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator(): Iterator<String> = source.iterator()
    /**
     * Identity key, so eachCount maps each distinct id to its occurrence count.
     */
    override fun keyOf(element: String): String = element
}
