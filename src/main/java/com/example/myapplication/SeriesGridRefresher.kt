/*
 * Filters series by a search string, wraps them as poster items and shows them on the main thread
 * only while the series section is active.
 */
package com.example.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class SeriesGridRefresher(
    private val q: String,
    private val seriesList: List<SeriesItem>,
    private val activity: EagleTvActivity
) {
    suspend fun run() {
        val filtradas = if (q.isEmpty()) seriesList
                        else seriesList.filter { it.name.lowercase().contains(q) }

        val items = filtradas.map { EagleTvActivity.CatalogPosterItem.Series(it) }
        withContext(Dispatchers.Main) {
            // This check runs on the main thread after filtering, so results are dropped if the
            // section changed in the meantime.
            if (activity.activeSection == EagleTvActivity.WorkspaceSection.SERIES) {
                activity.mostrarItensNoCatalogo(items)
            }
        }
    }
}
