/*
 * Does the same fetch-and-select as the recommended-anime path, but starts from an AnimeRelation
 * whose id drives fetchDetailedAnimeData.
 */
package com.lanvilix.tensei.ui.screens.search

import android.content.Context

import androidx.compose.runtime.MutableState

import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.AnimeRelation
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.util.toast

suspend fun fetchRelatedAnimeDetails(
    viewModel: MainViewModel,
    relation: AnimeRelation,
    context: Context,
    selectedAnime: MutableState<ExploreAnime?>,
) {
    val data = viewModel.fetchDetailedAnimeData(relation.id)
    if (data != null) {
        // Only the id comes from relation, and every other field is copied from the fetched
        // details.
        selectedAnime.value =
            ExploreAnime(
                id = relation.id,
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
        // When no data comes back, the current selection stays as it was and only the toast
        // appears.
        context.toast("Anime not found")
    }
}
