/*
 * Opens the anime detail overlay for a media id reached from a staff dialog, or shows a toast when
 * the view model returns null.
 */
package com.lanvilix.tensei

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.util.toast

suspend fun showStaffAnimeDetails(
    viewModel: MainViewModel,
    mediaId: Int,
    staffDialog: OverlayState.StaffDialog,
    context: Context,
    overlayState: MutableState<OverlayState>
) {
    // On null the block is skipped and only the toast runs; exceptions are left to the caller.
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
        // Both of the first two arguments get the fetched anime, and the staff dialog is appended
        // as the newest history entry.
        overlayState.value = OverlayState.ExploreAnimeDialog(
            exploreAnime,
            exploreAnime,
            false,
            staffDialog.previousStates + staffDialog
        )
    } ?: context.toast("Anime not found")
}
