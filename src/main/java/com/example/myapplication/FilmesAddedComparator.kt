/*
 * Orders films newest first by comparing the activity's parseTimestamp of each added value in
 * reverse, so later timestamps come earlier.
 */
package com.example.myapplication

internal class FilmesAddedComparator(private val activity: EagleTvActivity) : Comparator<VodStream> {
    override fun compare(t1: VodStream, t2: VodStream): Int {
        return activity.run {
            val ts1 = parseTimestamp(t1.added)
            val ts2 = parseTimestamp(t2.added)
            return@run compareValues(ts2, ts1)
        }
    }
}
