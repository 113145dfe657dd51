package com.example.myapplication

/** Ordena séries pelo nome em minúsculas. */
class TodasSeriesNameLambdaComparator : Comparator<SeriesItem> {
    /**
     * Case-insensitive by lowercasing; equal names compare as 0, with no tiebreak.
     */
    override fun compare(a: SeriesItem, b: SeriesItem): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
