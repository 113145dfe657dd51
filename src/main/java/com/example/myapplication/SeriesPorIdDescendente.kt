/*
 * Breaks ties of the wrapped series comparator by seriesId descending; for example, 12 sorts
 * before 3.
 */
package com.example.myapplication

class SeriesPorIdDescendente(private val previous: Comparator<SeriesItem>) : Comparator<SeriesItem> {
    override fun compare(a: SeriesItem, b: SeriesItem): Int {
        val comparison = previous.compare(a, b)
        if (comparison != 0) return comparison
        return compareValues(b.seriesId, a.seriesId)
    }
}
