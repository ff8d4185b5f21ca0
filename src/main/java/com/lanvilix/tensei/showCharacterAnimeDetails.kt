/*
 * Opens the anime detail overlay for a media id reached from a character dialog, or shows a toast
 * when no data comes back.
 */
package com.lanvilix.tensei

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.util.toast

suspend fun showCharacterAnimeDetails(
    viewModel: MainViewModel,
    mediaId: Int,
    characterDialog: OverlayState.CharacterDialog,
    context: Context,
    overlayState: MutableState<OverlayState>
) {
    // Null from the fetch leads to the toast only; exceptions propagate to the caller.
    viewModel.fetchDetailedAnimeData(mediaId)?.let { data ->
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
        // The new dialog uses the fetched anime in both of its first two slots, and the character
        // dialog becomes the last history entry.
        overlayState.value = OverlayState.ExploreAnimeDialog(
            exploreAnime,
            exploreAnime,
            false,
            characterDialog.previousStates + characterDialog
        )
    } ?: context.toast("Anime not found")
}
