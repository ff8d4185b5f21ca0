/*
 * Loads detailed data for an AniList id and, when it comes back, opens an explore dialog for that
 * anime. When the data is null, it shows a toast instead.
 */
package com.lanvilix.tensei

import android.content.Context
import androidx.compose.runtime.MutableState
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.util.toast

suspend fun fetchAniListOverlay(
    viewModel: MainViewModel,
    aniListId: Int,
    context: Context,
    overlayState: MutableState<OverlayState>
) {
    val data = viewModel.fetchDetailedAnimeData(aniListId)
    if (data != null) {
        // Copies each detailed field one for one into an ExploreAnime, keeping the fetched id.
        val anime = ExploreAnime(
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
        // The same anime is passed as both the shown and the first anime, so this dialog starts
        // its chain from this entry.
        overlayState.value = OverlayState.ExploreAnimeDialog(anime, anime, isLoading = false)
    } else {
        context.toast("Anime not found")
    }
}
