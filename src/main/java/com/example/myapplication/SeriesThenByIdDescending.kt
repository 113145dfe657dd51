/*
 * Wraps another series comparator and breaks its ties by seriesId, descending. For example, tied
 * items with ids 5 and 9 put 9 first.
 */
package com.example.myapplication

import java.util.Comparator

private class SeriesThenByIdDescending(private val comparator: Comparator<SeriesItem>) : Comparator<SeriesItem> {
        override fun compare(a: SeriesItem, b: SeriesItem): Int {
            val result = comparator.compare(a, b)
            if (result != 0) return result
            return compareValues(b.seriesId, a.seriesId)
        }
    }
