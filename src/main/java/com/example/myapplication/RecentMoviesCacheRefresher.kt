/*
 * In the movies section, refreshes the group list and, when the RECENT category is open, rebuilds
 * that category from the cache and redraws the grid.
 */
package com.example.myapplication

internal class RecentMoviesCacheRefresher(
    private val activity: EagleTvActivity
) {
    fun run() {
        if (activity.activeSection == EagleTvActivity.WorkspaceSection.MOVIES) {
            activity.movieGroupAdapter?.notifyDataSetChanged()
            if (activity.currentVodCategoryId == "RECENT") {
                // Keeps the 50 newest movies by parsed added time, with ties broken by the higher
                // streamId.
                activity.currentVodCategoryMovies = activity.allMoviesCache
                    .sortedWith(
                        compareByDescending<VodStream> { activity.parseTimestamp(it.added) }
                            .thenByDescending { it.streamId }
                    )
                    .take(50)
                activity.atualizarGrelhaFilmes()
            }
        }
    }
}
