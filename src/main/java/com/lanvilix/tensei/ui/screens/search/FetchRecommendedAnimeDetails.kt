/*
 * Loads full details for a recommended anime and, when they are found, makes it the selected
 * anime; otherwise it shows a toast.
 */
package com.lanvilix.tensei.ui.screens.search

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.util.toast

suspend fun fetchRecommendedAnimeDetails(
    viewModel: MainViewModel,
    rec: ExploreAnime,
    context: Context,
    selectedAnime: MutableState<ExploreAnime?>,
) {
    val data = viewModel.fetchDetailedAnimeData(rec.id)
    if (data != null) {
        // The id is taken from rec rather than from the fetched data, so the selection keeps the
        // id that was requested.
        selectedAnime.value =
            ExploreAnime(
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
                format = data.format,
            )
    } else {
        // selectedAnime is left unchanged on this path.
        context.toast("Anime not found")
    }
}
