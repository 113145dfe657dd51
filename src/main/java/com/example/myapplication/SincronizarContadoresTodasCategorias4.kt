package com.example.myapplication

private suspend fun EagleTvActivity.sincronizarContadoresTodasCategorias4() {
        // Redraws the movie side list whichever section is currently active.
        movieGroupAdapter?.notifyDataSetChanged()
    }
