/*
 * Loads the full record for a recommended anime and puts it into selectedAnime. It first clears
 * the card bounds in the view model and in the caller's state, then fetches details by id; a null
 * result or any non-cancellation exception ends as a toast.
 */
package com.lanvilix.tensei.ui.screens.explore

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.util.toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

suspend fun loadRecDetails(
    viewModel: MainViewModel, rec: ExploreAnime, context: Context,
    currentCardBounds: MutableState<MainViewModel.CardBounds?>, selectedAnime: MutableState<ExploreAnime?>
) {
    // CancellationException is rethrown in the catch so cancelling the coroutine still stops it;
    // every other failure just shows its message.
    try {
        // Short pause before dropping the card bounds and loading the full details
        delay(100.milliseconds)
        viewModel.clearExploreAnimeCardBounds()
        currentCardBounds.value = null
        val data = viewModel.fetchDetailedAnimeData(rec.id)
        if (data != null) {
            // Only some fields are copied into the new ExploreAnime, and the id comes from rec.
            selectedAnime.value = ExploreAnime(rec.id, data.title, data.titleEnglish, data.cover, data.banner, data.episodes, data.latestEpisode, data.averageScore, data.genres, data.year, format = data.format)
        } else context.toast("Anime not found - ID: ${rec.id}")
    } catch (e: Exception) { if (e is CancellationException) throw e; context.toast("Error: ${e.message}") }
}
