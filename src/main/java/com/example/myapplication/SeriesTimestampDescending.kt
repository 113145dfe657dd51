/*
 * Orders series newest first by a timestamp that the activity parses from lastModified, else
 * added, else releaseDate. The arguments are swapped to reverse the order.
 */
package com.example.myapplication

import java.util.Comparator

private class SeriesTimestampDescending(private val activity: EagleTvActivity) : Comparator<SeriesItem> {
        override fun compare(a: SeriesItem, b: SeriesItem): Int {
            val tsB = activity.parseTimestamp(b.lastModified ?: b.added ?: b.releaseDate)
            val tsA = activity.parseTimestamp(a.lastModified ?: a.added ?: a.releaseDate)
            return compareValues(tsB, tsA)
        }
    }
