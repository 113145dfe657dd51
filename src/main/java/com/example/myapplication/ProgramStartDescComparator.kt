/*
 * Orders EPG programs newest start first by swapping the arguments to compareValues; programs
 * whose date fails to parse count as 0 and sort last.
 */
package com.example.myapplication

import java.util.Comparator

private class ProgramStartDescComparator(
    private val activity: EagleTvActivity
) : Comparator<EpgProgram> {
    override fun compare(a: EpgProgram, b: EpgProgram): Int {
        val dateB = activity.parseProgramDate(b.start, b.startTimestamp)?.time ?: 0L
        val dateA = activity.parseProgramDate(a.start, a.startTimestamp)?.time ?: 0L
        return kotlin.comparisons.compareValues(dateB, dateA)
    }
}
