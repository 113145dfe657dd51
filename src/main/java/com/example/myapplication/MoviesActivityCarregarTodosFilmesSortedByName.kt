/*
 * Orders movie streams alphabetically by name, ignoring case by lowercasing both names.
 */
package com.example.myapplication

class MoviesActivityCarregarTodosFilmesSortedByName : Comparator<VodStream> {
    override fun compare(a: VodStream, b: VodStream): Int {
        return compareValues(a.name.lowercase(), b.name.lowercase())
    }
}
