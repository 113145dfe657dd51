/*
 * Orders films alphabetically by lowercased name, so letter case never changes placement.
 */
package com.example.myapplication

internal class FilmesNameComparator : Comparator<VodStream> {
        override fun compare(a: VodStream, b: VodStream): Int {
            return compareValues(a.name.lowercase(), b.name.lowercase())
        }
    }
