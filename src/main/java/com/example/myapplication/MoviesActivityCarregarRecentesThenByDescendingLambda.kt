/*
 * Wraps another comparator and breaks its ties by putting the higher stream id first.
 */
package com.example.myapplication

class MoviesActivityCarregarRecentesThenByDescendingLambda(
    private val baseComparator: Comparator<VodStream>
) : Comparator<VodStream> {

    override fun compare(a: VodStream, b: VodStream): Int {
        val previous = baseComparator.compare(a, b)
        // Calling compareTo on b with a as the argument reverses the order to descending.
        return if (previous != 0) previous else b.streamId.compareTo(a.streamId)
    }
}
