/*
 * Parses a JSON list of VOD movies. When the list is not empty, it writes the raw text to a cache
 * file, replaces the shared movie cache with a copy sorted by name ignoring case, and records the
 * fetch time and per-category counts. It then drains the pending callbacks. On the main thread it
 * refreshes the adapter, rebuilds the grid if the movies section shows the RECENT or ALL_MOVIES
 * category, and runs the callbacks. If an exception is thrown, the callbacks still run and the
 * category counters are resynchronised.
 */
package com.example.myapplication

import com.google.gson.reflect.TypeToken

import java.io.File
import java.util.Comparator

import kotlin.collections.eachCount
import kotlin.comparisons.compareValues

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EagleTvActivity.processarFilmesRecebidos(rawJson: String) {
    try {
        val type = object : TypeToken<List<VodStream>>() {}.type
        // A JSON null becomes an empty list, which skips the cache update but still releases the
        // waiting callbacks.
        val filmes: List<VodStream> = gson.fromJson(rawJson, type) ?: emptyList()
        if (filmes.isNotEmpty()) {
            try {
                // A failed file write is ignored, and the in-memory update goes on.
                File(cacheDir, "vod_movies_cache.json").writeText(rawJson)
            } catch (_: Exception) {}
            val sorted = filmes.sortedWith(Comparator { a, b -> compareValues(a.name.lowercase(), b.name.lowercase()) })
            synchronized(allMoviesCache) {
                allMoviesCache.clear()
                allMoviesCache.addAll(sorted)
            }
            lastMoviesFetchTs = System.currentTimeMillis()
            // Non-null category ids are trimmed and counted. For example, 120 movies give
            // ALL_MOVIES 120 and RECENT 50, while 30 movies give RECENT 30.
            val counts = filmes.mapNotNull { it.categoryId?.trim() }.groupingBy { it }.eachCount().toMutableMap()
            counts["ALL_MOVIES"] = filmes.size
            counts["RECENT"] = minOf(50, filmes.size)
            CategoryCountHelper.saveVodCounts(this, counts, true)
        }
        val callbacks = synchronized(pendingMoviesCacheCallbacks) {
            pendingMoviesCacheCallbacks.toList().also {
                pendingMoviesCacheCallbacks.clear()
                isLoadingMoviesCache = false
            }
        }
        withContext(Dispatchers.Main) {
            movieGroupAdapter?.notifyDataSetChanged()
            if (activeSection == EagleTvActivity.WorkspaceSection.MOVIES) {
                when (currentVodCategoryId) {
                    "RECENT" -> {
                        // Newest first by parsed added time, with ties broken by the higher
                        // streamId, keeping at most 50.
                        val sortedRecentes = allMoviesCache
                            .sortedWith(
                                compareByDescending<VodStream> { parseTimestamp(it.added) }
                                    .thenByDescending { it.streamId }
                            )
                            .take(50)
                        currentVodCategoryMovies = sortedRecentes
                        atualizarGrelhaFilmes()
                    }

                    "ALL_MOVIES" -> {
                        currentVodCategoryMovies = allMoviesCache
                        atualizarGrelhaFilmes()
                    }
                }
            }
            callbacks.forEach { it.invoke() }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        val callbacks = synchronized(pendingMoviesCacheCallbacks) {
            isLoadingMoviesCache = false
            pendingMoviesCacheCallbacks.toList().also {
                pendingMoviesCacheCallbacks.clear()
            }
        }
        withContext(Dispatchers.Main) {
            callbacks.forEach { it.invoke() }
        }
        withContext(Dispatchers.Main) { sincronizarContadoresTodasCategorias() }
    }
}
