/*
 * Parses the recent-series JSON on the OkHttp thread, then on the UI thread refills the activity
 * cache, saves per-category counts, keeps the first 40 by latest timestamp and reapplies the
 * search filter. Parse errors go to onFailure's toast.
 */
package com.example.myapplication

import android.widget.Toast
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/** Callback OkHttp para carregarRecentesSeries. */
class RecentesCallback(private val activity: SeriesActivity) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // OkHttp calls back off the main thread, so the toast is posted to the UI thread.
        activity.runOnUiThread { Toast.makeText(activity, "Erro ao carregar séries recentes", Toast.LENGTH_SHORT).show() }
    }

    override fun onResponse(call: Call, response: Response) {
        // A null body ends silently, with no toast.
        val json = response.body?.string() ?: return
        try {
            val type = RecentesTypeToken().type
            val recentes: List<SeriesItem> = activity.gson.fromJson(json, type)
            activity.runOnUiThread {
                activity.allSeriesCache.clear()
                activity.allSeriesCache.addAll(recentes)
                val categoryIds = recentes.mapNotNull { it.categoryId }
                val counts = RecentesCountGrouping(categoryIds).eachCount().toMutableMap()
                // RECENT is capped at 40 to match take(40) below, so 55 items give 40.
                counts["RECENT"] = minOf(40, recentes.size)
                CategoryCountHelper.saveSeriesCounts(activity, counts)
                (activity.rvCategories.adapter as? SeriesActivity.SeriesCategoryAdapter)?.atualizarTextosVisiveis()
                activity.allSeriesInCat = recentes
                    .sortedWith(RecentesSeriesIdLambdaComparator(RecentesTimestampComparator(activity)))
                    .take(40)
                activity.aplicarFiltroPesquisa()
            }
        } catch (e: Exception) { e.printStackTrace(); onFailure(call, IOException(e)) }
    }
}
