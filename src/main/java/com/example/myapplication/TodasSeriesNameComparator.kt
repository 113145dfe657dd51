package com.example.myapplication

/** Ordena séries pelo nome em minúsculas. */
class TodasSeriesNameComparator : Comparator<SeriesItem> {
    /**
     * Lowercasing makes the order case-insensitive; equal names return 0, with no tiebreak.
     */
    override fun compare(a: SeriesItem, b: SeriesItem): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
