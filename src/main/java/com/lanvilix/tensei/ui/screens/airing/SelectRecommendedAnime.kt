/*
 * Loads full details for a recommended anime and publishes them through the shared selectedAnime
 * state for the UI to observe. After a short pause it asks the view model for the record by id. On
 * success it copies the fetched fields into a new ExploreAnime that keeps the recommendation's own
 * id. A missing record or a thrown exception shows a toast and leaves the selection unchanged.
 */
package com.lanvilix.tensei.ui.screens.airing

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.util.toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

suspend fun selectRecommendedAnime(
    viewModel: MainViewModel,
    rec: ExploreAnime,
    context: Context,
    selectedAnime: MutableState<ExploreAnime?>
) {
    try {
        delay(100.milliseconds)
        val detailedData = viewModel.fetchDetailedAnimeData(rec.id)
        if (detailedData != null) {
            selectedAnime.value = ExploreAnime(
                id = rec.id,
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
            context.toast("Anime not found - ID: ${rec.id}")
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so the coroutine still stops instead of showing an error toast.
        if (e is CancellationException) throw e
        context.toast("Error: ${e.message}")
    }
}
