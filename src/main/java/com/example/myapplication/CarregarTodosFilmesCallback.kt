/*
 * Handles the reply to an OkHttp request for the full movie list. A successful reply whose body
 * starts with a JSON array is passed to processarFilmesRecebidos on the IO dispatcher. Any other
 * outcome clears isLoadingMoviesCache, drains pendingMoviesCacheCallbacks and runs them on the UI
 * thread. It then resyncs all category counters on the Main dispatcher.
 */
package com.example.myapplication

import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import java.io.IOException

class CarregarTodosFilmesCallback(
    private val activity: EagleTvActivity,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The flag reset and the copy-then-clear happen under the list's lock, so the callbacks
        // themselves run outside it.
        val callbacks = synchronized(activity.pendingMoviesCacheCallbacks) {
            activity.isLoadingMoviesCache = false
            activity.pendingMoviesCacheCallbacks.toList().also { 
                activity.pendingMoviesCacheCallbacks.clear()
            }
        }
        activity.runOnUiThread {
            callbacks.forEach { it() }
        }
        activity.lifecycleScope.launch(Dispatchers.Main) { activity.sincronizarContadoresTodasCategorias() }
    }

    override fun onResponse(call: Call, response: Response) {
        val rawJson = response.body?.string()
        // A blank body or one not starting with '[' is handled as a failure.
        if (response.isSuccessful && !rawJson.isNullOrBlank() && rawJson.trimStart().startsWith("[")) {
            activity.lifecycleScope.launch(Dispatchers.IO) {
                activity.processarFilmesRecebidos(rawJson)
            }
            return
        }
        val callbacks = synchronized(activity.pendingMoviesCacheCallbacks) {
            activity.isLoadingMoviesCache = false
            activity.pendingMoviesCacheCallbacks.toList().also { 
                activity.pendingMoviesCacheCallbacks.clear()
            }
        }
        activity.runOnUiThread {
            callbacks.forEach { it() }
        }
        activity.lifecycleScope.launch(Dispatchers.Main) { activity.sincronizarContadoresTodasCategorias() }
    }
}
