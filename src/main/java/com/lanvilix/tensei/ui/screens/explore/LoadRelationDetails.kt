package com.lanvilix.tensei.ui.screens.explore

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.AnimeRelation
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.util.toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

/**
 * Loads full details for a related anime and publishes them as the selected anime. Every failure
 * but a cancellation ends as a toast and is not rethrown.
 */
suspend fun loadRelationDetails(
    viewModel: MainViewModel, relation: AnimeRelation, context: Context,
    currentCardBounds: MutableState<MainViewModel.CardBounds?>, selectedAnime: MutableState<ExploreAnime?>
) {
    try {
        // Short pause before dropping the card bounds and loading the full details
        delay(100.milliseconds)
        viewModel.clearExploreAnimeCardBounds()
        // Bounds are cleared both in the view model and in local state, so neither keeps a stale
        // card position.
        currentCardBounds.value = null
        val data = viewModel.fetchDetailedAnimeData(relation.id)
        // On a null result selectedAnime keeps its previous value.
        if (data != null) {
            selectedAnime.value = ExploreAnime(relation.id, data.title, data.titleEnglish, data.cover, data.banner, data.episodes, data.latestEpisode, data.averageScore, data.genres, data.year, format = data.format)
        } else context.toast("Anime not found - ID: ${relation.id}")
    } catch (e: Exception) { if (e is CancellationException) throw e; context.toast("Error: ${e.message}") }
}
