/*
 * Loads full details for an explore entry through the view model and, when they are found, stores
 * them as the selected anime. Card bounds are cleared both locally and in the view model before
 * the fetch suspends. A null result or any failed fetch shows a toast instead. Cancellation is
 * rethrown so the calling coroutine still stops.
 */
package com.lanvilix.tensei.ui.screens.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.util.toast
import kotlinx.coroutines.CancellationException

internal suspend fun fetchExploreAnime(
    viewModel: MainViewModel,
    anime: ExploreAnime,
    context: Context,
    currentCardBounds: MutableState<MainViewModel.CardBounds?>,
    selectedAnime: MutableState<AnimeMedia?>
) {
    try {
        // Bounds are reset before the network call, so any stale card position is already gone
        // while the fetch is pending.
        currentCardBounds.value = null
        viewModel.clearHomeAnimeCardBounds()
        val detailedData = viewModel.fetchDetailedAnimeData(anime.id)
        if (detailedData != null) {
            // Fields missing from the detailed data get fixed values: zero in both integer slots,
            // an empty string in the other text slot, and an empty status when status is null.
            selectedAnime.value = AnimeMedia(
                detailedData.id,
                detailedData.title,
                detailedData.titleEnglish,
                detailedData.cover,
                detailedData.banner,
                0,
                detailedData.episodes,
                detailedData.latestEpisode,
                detailedData.status ?: "",
                detailedData.averageScore,
                detailedData.genres,
                "",
                0,
                detailedData.year,
                detailedData.malId
            )
        } else {
            context.toast("Anime not found")
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so that the generic catch does not swallow coroutine
        // cancellation.
        if (e is CancellationException) throw e
        // Any other exception shows the same toast as a missing anime and leaves the selection
        // unchanged.
        context.toast("Anime not found")
    }
}
