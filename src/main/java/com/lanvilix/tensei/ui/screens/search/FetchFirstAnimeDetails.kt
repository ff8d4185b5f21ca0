/*
 * Suspends while the view model loads full details for the anime held in firstAnime, then replaces
 * selectedAnime with an ExploreAnime rebuilt from that data.
 */
package com.lanvilix.tensei.ui.screens.search

import androidx.compose.runtime.MutableState

import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.ExploreAnime

suspend fun fetchFirstAnimeDetails(
    viewModel: MainViewModel,
    firstAnime: MutableState<ExploreAnime?>,
    selectedAnime: MutableState<ExploreAnime?>,
) {
    val anime = firstAnime.value
    // firstAnime must be non-null before this is called, because a null value throws here before
    // any fetch starts.
    val data = viewModel.fetchDetailedAnimeData(anime!!.id)
    if (data != null) {
        // The id comes from the fetched data, whereas the recommended and related fetchers keep
        // the id they were asked for.
        selectedAnime.value =
            ExploreAnime(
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
                format = data.format,
            )
    }
}
