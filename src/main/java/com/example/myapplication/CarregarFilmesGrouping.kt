/*
 * Groups each string under itself as key, so eachCount tallies duplicate strings.
 */
package com.example.myapplication

class CarregarFilmesGrouping(private val source: Iterable<String>) : Grouping<String, String> {
    override fun sourceIterator() = source.iterator()
    override fun keyOf(element: String) = element
}
