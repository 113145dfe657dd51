/*
 * Handles the HTTP reply for recent movies by parsing the body into a VodStream list. On the UI
 * thread it then replaces the activity's movie cache, saves per-category counts and refreshes the
 * category labels. It shows the 40 newest streams through the activity's filter-and-sort step. A
 * network failure or a parse error ends in a short error toast.
 */
package com.example.myapplication

import android.widget.Toast
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class MoviesActivityCarregarRecentesCallback(
    private val activity: MoviesActivity
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        activity.runOnUiThread {
            Toast.makeText(activity, "Erro ao carregar filmes recentes", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onResponse(call: Call, response: Response) {
        // An absent body ends the call silently, with no toast.
        val body = response.body?.string() ?: return
        try {
            val type = MoviesActivityCarregarRecentesTypeToken().type
            val streams: List<VodStream> = activity.gson.fromJson(body, type)
            activity.runOnUiThread {
                // The cache is cleared before adding, so it holds only this response's streams.
                activity.allMoviesCache.clear()
                activity.allMoviesCache.addAll(streams)

                val counts = streams
                    .mapNotNull { it.categoryId }
                    .groupingBy { it }
                    .eachCount()
                    .toMutableMap()
                // The RECENT count is capped like take(40) below, so 55 streams give 40 and 12
                // give 12.
                counts["RECENT"] = minOf(40, streams.size)
                CategoryCountHelper.saveVodCounts(activity, counts)
                // Only a MovieCategoryAdapter gets its visible texts refreshed; any other adapter,
                // or null, is skipped.
                activity.rvCategories.adapter.let {
                    if (it is MoviesActivity.MovieCategoryAdapter) it.atualizarTextosVisiveis()
                }

                // Newest first by added timestamp, ties broken by highest stream id
                val processed = streams.sortedWith(
                    MoviesActivityCarregarRecentesThenByDescendingLambda(
                        MoviesActivityCarregarRecentesCompareByDescending(activity)
                    )
                )
                activity.allMoviesInCat = processed.take(40)
                activity.aplicarFiltroEOrdenacao()
            }
        } catch (e: Exception) {
            // A parse failure is logged and shown like a failed request.
            e.printStackTrace()
            onFailure(call, IOException(e))
        }
    }
}
