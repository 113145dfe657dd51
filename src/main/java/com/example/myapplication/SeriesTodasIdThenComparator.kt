/*
 * Uses the wrapped comparator's result when nonzero; equal series then fall back to descending
 * seriesId, so 30 sorts before 25.
 */
package com.example.myapplication

internal class SeriesTodasIdThenComparator(private val comparator: Comparator<SeriesItem>) : Comparator<SeriesItem> {
    override fun compare(t1: SeriesItem, t2: SeriesItem): Int {
        val result = comparator.compare(t1, t2)
        if (result != 0) {
            return result
        }
        return compareValues(t2.seriesId, t1.seriesId)
    }
}
