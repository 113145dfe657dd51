/*
 * Orders series newest first: each side takes lastModified, else added, else releaseDate, parses
 * it with the activity's parseTimestamp, and compares the results in reverse.
 */
package com.example.myapplication

internal class SeriesRecentComparator(private val activity: EagleTvActivity) : Comparator<SeriesItem> {
    override fun compare(t1: SeriesItem, t2: SeriesItem): Int {
        return activity.run {
            val date1 = t1.lastModified ?: t1.added ?: t1.releaseDate
            val date2 = t2.lastModified ?: t2.added ?: t2.releaseDate

            val time1 = parseTimestamp(date1)
            val time2 = parseTimestamp(date2)

            return@run compareValues(time2, time1)
        }
    }
}
