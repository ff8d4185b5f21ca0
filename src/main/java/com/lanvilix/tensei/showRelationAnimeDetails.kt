/*
 * Opens the detail overlay for a relation chosen inside an explore dialog, keeping that dialog's
 * root anime and appending the dialog to the history; a null fetch or any non-cancellation error
 * ends in a toast.
 */
package com.lanvilix.tensei

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.lanvilix.tensei.data.models.AnimeRelation
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.util.toast
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

suspend fun showRelationAnimeDetails(
    viewModel: MainViewModel,
    relation: AnimeRelation,
    exploreDialog: OverlayState.ExploreAnimeDialog,
    context: Context,
    overlayState: MutableState<OverlayState>
) {
    try {
        // Cancellation during this 100 ms wait throws CancellationException, which the catch
        // passes on.
        delay(100.milliseconds)
        val detailedData = viewModel.fetchDetailedAnimeData(relation.id)
        Log.d("RecClick", "OVERLAY relation fetch result: ${if (detailedData != null) "OK id=${detailedData.id}" else "NULL"}")
        if (detailedData != null) {
            // Runs only when data came back, before the new dialog is published.
            viewModel.clearExploreAnimeCardBounds()
            // The id is taken from the relation rather than from the fetched data.
            val exploreAnime = ExploreAnime(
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
            // Uses the chain's first anime when set; otherwise the current anime becomes the root,
            // so further hops share it.
            val rootAnime = exploreDialog.firstAnime ?: exploreDialog.anime
            overlayState.value = OverlayState.ExploreAnimeDialog(
                exploreAnime,
                rootAnime,
                false,
                exploreDialog.previousStates + exploreDialog
            )
        } else {
            context.toast("Anime not found - ID: ${relation.id}")
        }
    } catch (e: Exception) {
        // Rethrows cancellation so it is not toasted as an error; an exception with a null message
        // shows "Error: null".
        if (e is CancellationException) throw e
        Log.e("RecClick", "OVERLAY relation fetch error", e)
        context.toast("Error: ${e.message}")
    }
}
