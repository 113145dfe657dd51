/*
 * Calls the movie disk-cache loader first, then the series one.
 */
package com.example.myapplication

internal fun EagleTvActivity.carregarCachesDiscoSeExistir() { carregarCacheFilmesDiscoSeExistir(); carregarCacheSeriesDiscoSeExistir() }
