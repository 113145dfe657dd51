/*
 * Sorts series by parsed lastModified, falling back to added and then releaseDate, with the
 * largest first. Here tsA holds b's value and tsB holds a's.
 */
package com.example.myapplication

class SeriesPorDataDescendente(private val activity: EagleTvActivity) : Comparator<SeriesItem> {
    override fun compare(a: SeriesItem, b: SeriesItem): Int {
        val tsA = activity.parseTimestamp(b.lastModified ?: b.added ?: b.releaseDate)
        val tsB = activity.parseTimestamp(a.lastModified ?: a.added ?: a.releaseDate)
        return compareValues(tsA, tsB)
    }
}
