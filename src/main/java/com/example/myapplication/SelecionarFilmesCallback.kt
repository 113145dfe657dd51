/*
 * Handles the reply to a movie-list request for one category, catId. Results and errors are
 * applied on the UI thread only while the movies section is active and catId is still the current
 * category, so a late reply for a folder the user has left is dropped. On success it stores the
 * list, saves its count, updates the selected group row's badge and redraws the grid. Any
 * exception is routed to onFailure.
 */
package com.example.myapplication

import android.view.View
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class SelecionarFilmesCallback(
    private val activity: EagleTvActivity,
    private val catId: String
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // A cancelled call shows no error message.
        if (call.isCanceled()) return
        activity.runOnUiThread {
            if (activity.activeSection == EagleTvActivity.WorkspaceSection.MOVIES && activity.currentVodCategoryId == catId) {
                activity.tvCatalogEmpty.text = "Não foi possível carregar os filmes desta pasta."
                activity.tvCatalogEmpty.visibility = View.VISIBLE
            }
        }
    }
    override fun onResponse(call: Call, response: Response) {
        if (call.isCanceled()) { response.close(); return }
        // A missing body is dropped silently; a parse failure below is shown like a failed request.
        val json = response.body?.string() ?: return
        try {
            // A null parse result becomes an empty list, which saves a count of 0.
            val parsed: List<VodStream> = activity.gson.fromJson(json, SelecionarFilmesTypeToken().type) ?: emptyList()
            activity.runOnUiThread {
                if (activity.activeSection == EagleTvActivity.WorkspaceSection.MOVIES && activity.currentVodCategoryId == catId) {
                    activity.currentVodCategoryMovies = parsed
                    CategoryCountHelper.saveVodCounts(activity, mapOf(catId to parsed.size))
                    // The view holder is null when that row is not laid out, and in that case the
                    // badge is left unchanged.
                    activity.movieGroupAdapter?.posicaoSelecionada()?.takeIf { it >= 0 }?.let { selPos ->
                        (activity.rvCatalogGroups.findViewHolderForAdapterPosition(selPos) as? EagleTvActivity.GroupListAdapter.ViewHolder)?.let { vh ->
                            vh.tvCount.text = parsed.size.toString(); vh.tvCount.visibility = View.VISIBLE
                        }
                    }
                    activity.atualizarGrelhaFilmes()
                }
            }
        } catch (e: Exception) { onFailure(call, IOException(e)) }
    }
}
