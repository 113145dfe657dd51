/*
 * Filters movies by a search string, orders them by sortMode, wraps them as poster items and, back
 * on the main thread, shows them only if the movies section is still active.
 */
package com.example.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class MovieGridRefresher(
    private val q: String,
    private val movies: List<VodStream>,
    private val sortMode: Int,
    private val activity: EagleTvActivity
) {
    suspend fun run() {
        // Names are lowercased but q is not, so q must already be lowercase to match; an empty q
        // keeps every movie.
        val filtrados: List<VodStream> = movies
            .let { if (q.isNotEmpty()) it.filter { f -> f.name.lowercase().contains(q) } else it }
            .let { lista ->
                // 1 = by name, 2 = newest stream id first, 3 = highest rating first
                when (sortMode) {
                    1    -> lista.sortedBy { f -> f.name.lowercase() }
                    2    -> lista.sortedByDescending { f -> f.streamId }
                    // The rating falls back from rating_5based to the parsed rating string, then
                    // to 0.0; for example, rating "7.5" with no 5-based value sorts as 7.5.
                    3    -> lista.sortedByDescending { f -> f.rating_5based ?: f.rating?.toDoubleOrNull() ?: 0.0 }
                    else -> lista
                }
            }

        val items = filtrados.map { EagleTvActivity.CatalogPosterItem.Movie(it) }
        withContext(Dispatchers.Main) {
            if (activity.activeSection == EagleTvActivity.WorkspaceSection.MOVIES) {
                activity.mostrarItensNoCatalogo(items)
            }
        }
    }
}
