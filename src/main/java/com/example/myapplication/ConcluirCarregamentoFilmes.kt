/*
 * On the main thread, refreshes the movie adapter, clears the loading flag and runs every queued
 * movie-cache callback once.
 */
package com.example.myapplication

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun EagleTvActivity.concluirCarregamentoFilmes() {
    withContext(Dispatchers.Main) {
        movieGroupAdapter?.notifyDataSetChanged()
        // The callbacks are copied and cleared under the lock, so a callback that queues another
        // one does not change the list being iterated.
        val callbacks = synchronized(pendingMoviesCacheCallbacks) {
            pendingMoviesCacheCallbacks.toList().also {
                pendingMoviesCacheCallbacks.clear()
                isLoadingMoviesCache = false
            }
        }
        callbacks.forEach { it.invoke() }
    }
}
