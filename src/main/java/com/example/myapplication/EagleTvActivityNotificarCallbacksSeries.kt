/*
 * Refreshes series counters, then under one lock snapshots and clears pending callbacks and the
 * loading flag, running them after unlocking.
 */
package com.example.myapplication

suspend fun EagleTvActivity.notificarCallbacksSeriesCache() {
    seriesGroupAdapter?.atualizarContadoresVisiveis()

    val callbacksToRun = synchronized(pendingSeriesCallbacks) {
        val callbacks = pendingSeriesCallbacks.toList()
        pendingSeriesCallbacks.clear()
        isLoadingSeriesCache = false
        callbacks
    }
    callbacksToRun.forEach { callback -> callback() }
}
