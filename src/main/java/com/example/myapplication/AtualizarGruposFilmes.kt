/*
 * Asks the movie group adapter to redraw all its rows, and does nothing while that adapter is
 * null.
 */
package com.example.myapplication

private suspend fun EagleTvActivity.atualizarGruposFilmes() {
        movieGroupAdapter?.notifyDataSetChanged()
    }
