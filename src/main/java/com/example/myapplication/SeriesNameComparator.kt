/*
 * Sorts series case-insensitively by lowercasing both names before comparing, so "alpha" and
 * "Alpha" compare equal.
 */
package com.example.myapplication

import java.util.Comparator

import kotlin.comparisons.compareValues

internal class SeriesNameComparator : Comparator<SeriesItem> {
            override fun compare(t1: SeriesItem, t2: SeriesItem): Int {
                return compareValues(t1.name.lowercase(), t2.name.lowercase())
            }
        }
