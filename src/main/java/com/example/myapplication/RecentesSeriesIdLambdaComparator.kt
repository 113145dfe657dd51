package com.example.myapplication

/** Desempata o comparator recebido por seriesId em ordem decrescente. */
class RecentesSeriesIdLambdaComparator(private val comparator: Comparator<SeriesItem>) : Comparator<SeriesItem> {
    override fun compare(a: SeriesItem, b: SeriesItem): Int {
        val c = comparator.compare(a, b)
        // Ties fall back to descending seriesId; ids that read as 0 still tie.
        return if (c != 0) c else (b.seriesId).compareTo(a.seriesId)
    }
}
