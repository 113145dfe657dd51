/*
 * A Grouping that keys each nullable string by its own value, so null is a key too.
 */
package com.example.myapplication

import kotlin.collections.Grouping

private class CanaisGrouping(
    private val source: Iterable<String?>,
) : Grouping<String?, String?> {
    override fun sourceIterator(): Iterator<String?> = source.iterator()
    override fun keyOf(element: String?): String? = element
}
