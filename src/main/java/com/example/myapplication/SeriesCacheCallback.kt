/*
 * Handles the reply to a series catalogue HTTP request: it parses the body into SeriesItem objects
 * and stores them in the activity's shared series cache, a cache file and per-category counts. On
 * failure, a missing body, success and any exception alike, the code clears isLoadingSeriesCache
 * and empties pendingSeriesCallbacks under one lock, then runs the callbacks it took out on the
 * main thread. On success the visible series grid is refreshed for RECENT or ALL_SERIES before
 * those callbacks run.
 */
package com.example.myapplication

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeriesCacheCallback(
    private val activity: EagleTvActivity
) : okhttp3.Callback {

    /**
     * The empty-catalogue message is shown only if the series section is active and the cache is
     * still empty, so a list loaded earlier stays on screen.
     */
    override fun onFailure(call: okhttp3.Call, e: java.io.IOException) {
        val callbacksSnapshot: List<() -> Unit>
        synchronized(activity.pendingSeriesCallbacks) {
            activity.isLoadingSeriesCache = false
            // The callbacks are copied inside the lock and run outside it, so none of them runs
            // while the lock is held.
            callbacksSnapshot = activity.pendingSeriesCallbacks.toList()
            activity.pendingSeriesCallbacks.clear()
        }
        activity.runOnUiThread {
            for (callback in callbacksSnapshot) callback()
            if (activity.activeSection == EagleTvActivity.WorkspaceSection.SERIES && activity.allSeriesCache.isEmpty()) {
                activity.tvCatalogEmpty.text = "Não foi possível carregar as séries. Verifica a ligação."
                activity.tvCatalogEmpty.visibility = android.view.View.VISIBLE
            }
        }
    }

    override fun onResponse(call: okhttp3.Call, response: okhttp3.Response) {
        // A missing body is handled like a failure, but no message is shown.
        val body = response.body ?: run {
            val callbacksSnapshot: List<() -> Unit>
            synchronized(activity.pendingSeriesCallbacks) {
                activity.isLoadingSeriesCache = false
                callbacksSnapshot = activity.pendingSeriesCallbacks.toList()
                activity.pendingSeriesCallbacks.clear()
            }
            activity.runOnUiThread {
                for (callback in callbacksSnapshot) callback()
            }
            return
        }

        // Reading the body and writing files block, so they run off the main thread, tied to the
        // activity's lifecycle. They start at once on this thread even if the activity is already
        // destroyed, so the body is always read and closed and the loading flag is reset.
        activity.lifecycleScope.launch(Dispatchers.IO, CoroutineStart.UNDISPATCHED) {
            try {
                // The body is streamed into a temporary file and parsed from there, so the final
                // cache file is only touched after a successful parse.
                val tempFile = java.io.File(activity.cacheDir, "vod_series_cache.tmp")
                body.byteStream().use { input ->
                    java.io.FileOutputStream(tempFile).use { output -> input.copyTo(output) }
                }

                val type = object : com.google.gson.reflect.TypeToken<List<SeriesItem>>() {}.type
                val list = java.io.FileReader(tempFile).use { reader ->
                    activity.gson.fromJson<List<SeriesItem>>(reader, type)
                } ?: emptyList()

                // An empty or null result keeps the previous cache and counts. Only a parsed list
                // replaces the cache file, so an error body never does.
                if (list.isNotEmpty()) {
                    val finalFile = java.io.File(activity.cacheDir, "vod_series_cache.json")
                    // The old file is deleted first because File.renameTo is not guaranteed to
                    // replace an existing target.
                    if (finalFile.exists()) finalFile.delete()
                    tempFile.renameTo(finalFile)
                    // Lowercasing with Locale.ROOT keeps the order the same on every device
                    // locale, so "alpha" sorts before "Beta".
                    val sortedSeries = list.sortedBy { it.name.lowercase(java.util.Locale.ROOT) }
                    synchronized(activity.allSeriesCache) {
                        activity.allSeriesCache.clear(); activity.allSeriesCache.addAll(sortedSeries)
                    }
                    activity.lastSeriesFetchTs = System.currentTimeMillis()

                    // Items with a null categoryId are skipped; categories "3", "3", "7" give
                    // {3=2, 7=1}. ALL_SERIES is then the total, and RECENT is capped at 40, so 25
                    // items give 25 and 100 give 40.
                    val counts = list
                        .mapNotNull { it.categoryId }
                        .groupingBy { it }
                        .eachCount()
                        .toMutableMap()

                    counts["ALL_SERIES"] = list.size
                    counts["RECENT"] = minOf(40, list.size)

                    CategoryCountHelper.saveSeriesCounts(activity, counts)
                }

                val callbacksSnapshot: List<() -> Unit>
                // The flag is reset only after the cache and counts are written, so a caller that
                // sees it cleared also sees the new data.
                synchronized(activity.pendingSeriesCallbacks) {
                    callbacksSnapshot = activity.pendingSeriesCallbacks.toList()
                    activity.pendingSeriesCallbacks.clear()
                    activity.isLoadingSeriesCache = false
                }

                withContext(Dispatchers.Main) {
                    activity.seriesGroupAdapter?.atualizarContadoresVisiveis()

                    if (activity.activeSection == EagleTvActivity.WorkspaceSection.SERIES) {
                        if (activity.currentSeriesCategoryId == "RECENT") {
                            // Newest first by date added, with ties broken by the larger seriesId,
                            // taking the first 40 to match the RECENT count.
                            activity.currentSeriesCategoryItems = activity.allSeriesCache
                                .sortedWith(
                                    compareByDescending<SeriesItem> { activity.getSeriesDateAdded(it) }
                                        .thenByDescending { it.seriesId }
                                )
                                .take(40)
                            activity.atualizarGrelhaSeries()
                        } else if (activity.currentSeriesCategoryId == "ALL_SERIES") {
                            // The shared cache list itself is assigned here, not a copy.
                            activity.currentSeriesCategoryItems = activity.allSeriesCache
                            activity.atualizarGrelhaSeries()
                        }
                    }

                    for (callback in callbacksSnapshot) callback()
                }
            } catch (e: Exception) {
                // Any exception, including a parse error, leaves the old cache in place, but the
                // waiting callbacks are still taken out and run.
                e.printStackTrace()
                val callbacksSnapshot: List<() -> Unit>
                synchronized(activity.pendingSeriesCallbacks) {
                    activity.isLoadingSeriesCache = false
                    callbacksSnapshot = activity.pendingSeriesCallbacks.toList()
                    activity.pendingSeriesCallbacks.clear()
                }
                withContext(Dispatchers.Main) {
                    for (callback in callbacksSnapshot) callback()
                }
            }
        }
    }
}
