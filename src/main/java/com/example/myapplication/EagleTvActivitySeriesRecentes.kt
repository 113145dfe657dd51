/*
 * In the series section, refreshes counters; if RECENT is selected, rebuilds it as the 40 newest
 * series, ties by higher seriesId, then redraws the grid.
 */
package com.example.myapplication

suspend fun EagleTvActivity.atualizarSeriesRecentes() {
    if (activeSection == EagleTvActivity.WorkspaceSection.SERIES) {
        seriesGroupAdapter?.atualizarContadoresVisiveis()
        if (currentSeriesCategoryId == "RECENT") {
            currentSeriesCategoryItems = allSeriesCache
                .sortedWith(SeriesRecentIdThenComparator(SeriesRecentComparator(this@atualizarSeriesRecentes)))
                .take(40)
            atualizarGrelhaSeries()
        }
    }
}
