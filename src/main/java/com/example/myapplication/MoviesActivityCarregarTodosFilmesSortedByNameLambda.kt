/*
 * Orders movie streams alphabetically by name, ignoring case by lowercasing both names.
 */
package com.example.myapplication

class MoviesActivityCarregarTodosFilmesSortedByNameLambda : Comparator<VodStream> {
    override fun compare(a: VodStream, b: VodStream): Int {
        return a.name.lowercase().compareTo(b.name.lowercase())
    }
}
