/*
 * Applies the wrapped comparator first; a nonzero result wins, otherwise films fall back to
 * streamId with higher ids placed first.
 */
package com.example.myapplication

internal class FilmesRecentesThenComparator(private val comparator: Comparator<VodStream>) : Comparator<VodStream> {
    override fun compare(t1: VodStream, t2: VodStream): Int {
        val recentsCompare = comparator.compare(t1, t2)
        if (recentsCompare != 0) {
            return recentsCompare
        }
        return compareValues(t2.streamId, t1.streamId)
    }
}
