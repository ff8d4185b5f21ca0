/*
 * Opens the anime detail overlay for a pick from the all-recommendations dialog, or shows a toast
 * when the view model returns null for its id.
 */
package com.lanvilix.tensei

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanvilix.tensei.data.models.AnimeRelation
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.util.toast

suspend fun showAllRecommendationsAnimeDetails(
    viewModel: MainViewModel,
    rec: AnimeRelation,
    allRecommendationsDialog: OverlayState.AllRecommendationsDialog,
    context: Context,
    overlayState: MutableState<OverlayState>
) {
    // Suspends on the fetch; a null result skips the block and falls to the toast, leaving
    // overlayState as it was, while exceptions reach the caller.
    viewModel.fetchDetailedAnimeData(rec.id)?.let { data ->
        val exploreAnime = ExploreAnime(
            id = data.id,
            title = data.title,
            titleEnglish = data.titleEnglish,
            cover = data.cover,
            banner = data.banner,
            episodes = data.episodes,
            latestEpisode = data.latestEpisode,
            averageScore = data.averageScore,
            genres = data.genres,
            year = data.year,
            format = data.format
        )
        // The fetched anime fills both of the first two arguments, and the recommendations dialog
        // becomes the newest entry in the history.
        overlayState.value = OverlayState.ExploreAnimeDialog(
            exploreAnime,
            exploreAnime,
            false,
            allRecommendationsDialog.previousStates + allRecommendationsDialog
        )
    } ?: context.toast("Anime not found")
}
