/*
 * Sorts movies by the parsed added timestamp in descending order, with b's value compared before
 * a's.
 */
package com.example.myapplication

class FilmesPorDataDescendenteLambda(private val activity: EagleTvActivity) : Comparator<VodStream> {
    override fun compare(a: VodStream, b: VodStream): Int {
        val tsA = activity.parseTimestamp(a.added)
        val tsB = activity.parseTimestamp(b.added)
        return compareValues(tsB, tsA)
    }
}
