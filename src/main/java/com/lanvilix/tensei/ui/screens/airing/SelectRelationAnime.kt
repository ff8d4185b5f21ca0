/*
 * Resolves a related anime into full details and stores them in the shared selectedAnime state,
 * mirroring the recommendation path. After a 100 ms pause it fetches the record by the relation's
 * id. It writes a rebuilt ExploreAnime on success, or toasts when nothing is found or the fetch
 * throws. The previous selection is left untouched on failure.
 */
package com.lanvilix.tensei.ui.screens.airing

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.AnimeRelation
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.util.toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

suspend fun selectRelationAnime(
    viewModel: MainViewModel,
    relation: AnimeRelation,
    context: Context,
    selectedAnime: MutableState<ExploreAnime?>
) {
    try {
        delay(100.milliseconds)
        val detailedData = viewModel.fetchDetailedAnimeData(relation.id)
        if (detailedData != null) {
            // The id comes from the relation; every other field comes from the fetched details.
            selectedAnime.value = ExploreAnime(
                id = relation.id,
                title = detailedData.title,
                titleEnglish = detailedData.titleEnglish,
                cover = detailedData.cover,
                banner = detailedData.banner,
                episodes = detailedData.episodes,
                latestEpisode = detailedData.latestEpisode,
                averageScore = detailedData.averageScore,
                genres = detailedData.genres,
                year = detailedData.year,
                format = detailedData.format
            )
        } else {
            context.toast("Anime not found - ID: ${relation.id}")
        }
    } catch (e: Exception) {
        // Cancellation must propagate, not turn into an error toast.
        if (e is CancellationException) throw e
        context.toast("Error: ${e.message}")
    }
}
