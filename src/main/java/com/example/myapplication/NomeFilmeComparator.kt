/*
 * Sorts movies alphabetically by lowercased name, so letter case never changes the order.
 */
package com.example.myapplication

class NomeFilmeComparator : Comparator<VodStream> {
    override fun compare(a: VodStream, b: VodStream): Int {
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
