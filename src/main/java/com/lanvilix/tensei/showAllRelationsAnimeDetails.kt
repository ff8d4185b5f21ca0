/*
 * Opens the anime detail overlay for an entry from the all-relations dialog, or shows a toast when
 * the view model returns null for its id.
 */
package com.lanvilix.tensei

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanvilix.tensei.data.models.AnimeRelation
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.util.toast

suspend fun showAllRelationsAnimeDetails(
    viewModel: MainViewModel,
    relation: AnimeRelation,
    allRelationsDialog: OverlayState.AllRelationsDialog,
    context: Context,
    overlayState: MutableState<OverlayState>
) {
    // A null fetch result bypasses the block and reaches the toast without touching overlayState;
    // thrown exceptions are not caught here.
    viewModel.fetchDetailedAnimeData(relation.id)?.let { data ->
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
        // Passes the same anime twice and appends the relations dialog to a new history
        // collection.
        overlayState.value = OverlayState.ExploreAnimeDialog(
            exploreAnime,
            exploreAnime,
            false,
            allRelationsDialog.previousStates + allRelationsDialog
        )
    } ?: context.toast("Anime not found")
}
