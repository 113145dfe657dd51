/*
 * Orders movie streams from the highest to the lowest rating.
 */
package com.example.myapplication

class MoviesActivityAplicarFiltroSortedByRatingDescending : Comparator<VodStream> {
    override fun compare(a: VodStream, b: VodStream): Int {
        // Reading b here and a below reverses the order, so higher ratings come first; a missing
        // or unparsable rating counts as 0.0.
        val ratingA = b.rating_5based ?: b.rating?.toDoubleOrNull() ?: 0.0
        val ratingB = a.rating_5based ?: a.rating?.toDoubleOrNull() ?: 0.0
        return compareValues(ratingA, ratingB)
    }
}
