/*
 * Uses the wrapped comparator first and, only on a tie, places the higher streamId first, so 9
 * comes before 5.
 */
package com.example.myapplication

class FilmesPorIdDescendenteLambda(private val previous: Comparator<VodStream>) : Comparator<VodStream> {
    override fun compare(a: VodStream, b: VodStream): Int {
        val comparison = previous.compare(a, b)
        if (comparison != 0) return comparison
        return compareValues(b.streamId, a.streamId)
    }
}
