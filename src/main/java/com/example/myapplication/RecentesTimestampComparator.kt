package com.example.myapplication

/** Ordena séries pelo timestamp mais recente (last_modified, added, releaseDate) em ordem decrescente. */
class RecentesTimestampComparator(private val activity: SeriesActivity) : Comparator<SeriesItem> {
    /**
     * Each side's key is the largest of its three parseTimestamp values, so one recent field is
     * enough to rank a series first.
     */
    override fun compare(x: SeriesItem, y: SeriesItem): Int =
        compareValues(
            // y é avaliado primeiro para obter a ordem decrescente
            activity.let { act -> maxOf(act.parseTimestamp(y.lastModified), maxOf(act.parseTimestamp(y.added), act.parseTimestamp(y.releaseDate))) },
            activity.let { act -> maxOf(act.parseTimestamp(x.lastModified), maxOf(act.parseTimestamp(x.added), act.parseTimestamp(x.releaseDate))) }
        )
}
