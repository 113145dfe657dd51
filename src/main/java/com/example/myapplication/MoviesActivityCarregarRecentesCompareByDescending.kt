/*
 * Orders movie streams newest first by their added timestamp, parsed through the activity.
 */
package com.example.myapplication

class MoviesActivityCarregarRecentesCompareByDescending(
    private val activity: MoviesActivity
) : Comparator<VodStream> {
    override fun compare(a: VodStream, b: VodStream): Int {
        // Reading b into aTime and a into bTime reverses the order to descending.
        val aTime = activity.parseTimestamp(b.added)
        val bTime = activity.parseTimestamp(a.added)
        return compareValues(aTime, bTime)
    }
}
