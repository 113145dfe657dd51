package com.example.myapplication

import java.util.Comparator

import kotlin.comparisons.compareValues

/**
 * Orders series by name ignoring case; names that differ only in case tie.
 */
internal class SeriesNameComparator : Comparator<SeriesItem> {
    override fun compare(a: SeriesItem, b: SeriesItem): Int {
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
