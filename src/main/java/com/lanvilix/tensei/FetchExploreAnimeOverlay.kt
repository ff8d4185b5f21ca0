/*
 * Replaces an open explore dialog with one for a clicked recommendation, after a short pause and a
 * detailed fetch. The new dialog keeps the chain's first anime and appends the current dialog to
 * its list of previous states. Missing data and errors leave the overlay as it was and only show a
 * toast.
 */
package com.lanvilix.tensei

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.util.toast
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

suspend fun fetchExploreAnimeOverlay(
    viewModel: MainViewModel,
    rec: ExploreAnime,
    exploreDialog: OverlayState.ExploreAnimeDialog,
    context: Context,
    overlayState: MutableState<OverlayState>
) {
    try {
        // Waits 100 ms before fetching. A cancellation during this wait or the fetch is rethrown
        // below.
        delay(100.milliseconds)
        val data = viewModel.fetchDetailedAnimeData(rec.id)
        Log.d("RecClick", "OVERLAY fetch result: ${if (data != null) "OK id=${data.id}" else "NULL"}")
        if (data != null) {
            // Card bounds are cleared only on a successful fetch, before the overlay changes.
            viewModel.clearExploreAnimeCardBounds()
            // The id comes from the clicked recommendation, not from the fetched data.
            val newAnime = ExploreAnime(
                id = rec.id,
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

            Log.d("RecClick", "OVERLAY setting overlayState to new ExploreAnimeDialog id=${newAnime.id}")
            // firstAnime falls back to the current anime when the chain has none yet. For example,
            // on the first hop from A to B, A is stored as first and A's dialog becomes the only
            // previous state.
            overlayState.value = OverlayState.ExploreAnimeDialog(
                anime = newAnime,
                firstAnime = exploreDialog.firstAnime ?: exploreDialog.anime,
                isLoading = false,
                previousStates = exploreDialog.previousStates + exploreDialog
            )
        } else {
            context.toast("Anime not found")
        }
    } catch (e: Exception) {
        // Cancellation is rethrown so that a cancelled fetch propagates instead of toasting an
        // error.
        if (e is CancellationException) throw e
        Log.e("RecClick", "OVERLAY fetch error", e)
        context.toast("Error: ${e.message}")
    }
}
