/*
 * Wraps another comparator and breaks its ties by putting the higher stream id first.
 */
package com.example.myapplication

class MoviesActivityAplicarFiltroThenByDescendingStreamId(
    private val baseComparator: Comparator<VodStream>
) : Comparator<VodStream> {

    override fun compare(a: VodStream, b: VodStream): Int {
        val previous = baseComparator.compare(a, b)
        // Both streamId arguments are in reverse order, so equal base results give descending ids.
        return if (previous != 0) previous else compareValues(b.streamId, a.streamId)
    }
}
