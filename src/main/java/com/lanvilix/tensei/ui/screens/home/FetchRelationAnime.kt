/*
 * Uses a relation's id to load the anime's full details through the view model and makes them the
 * selected anime. Local and view-model card bounds are cleared first. A null result or a thrown
 * error ends in a toast. Cancellation propagates unchanged.
 */
package com.lanvilix.tensei.ui.screens.home

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.AnimeRelation
import com.lanvilix.tensei.util.toast
import kotlinx.coroutines.CancellationException

internal suspend fun fetchRelationAnime(
    viewModel: MainViewModel,
    relation: AnimeRelation,
    context: Context,
    currentCardBounds: MutableState<MainViewModel.CardBounds?>,
    selectedAnime: MutableState<AnimeMedia?>
) {
    try {
        // Cleared before suspending, so no earlier card position stays in place while the fetch
        // runs.
        currentCardBounds.value = null
        viewModel.clearHomeAnimeCardBounds()
        val detailedData = viewModel.fetchDetailedAnimeData(relation.id)
        if (detailedData != null) {
            // A null status becomes an empty string, and the two integer slots take zero because
            // the detailed data does not carry them.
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
        // Rethrowing here keeps structured cancellation working despite the broad catch.
        if (e is CancellationException) throw e
        // Any other exception shows the same toast as a missing anime and leaves the selection as it
        // was.
        context.toast("Anime not found")
    }
}
