package com.lanvilix.tensei

import androidx.compose.runtime.MutableState

import com.lanvilix.tensei.data.models.DetailedAnimeData

/**
 * Fetches detailed anime data for a given MAL ID and stores it in the given state.
 */
suspend fun showDetailedAnimeFromMal(
    viewModel: MainViewModel,
    malId: Int,
    detailedAnimeFromMal: MutableState<DetailedAnimeData?>
) {
    val aniListData = viewModel.fetchDetailedAnimeDataByMalId(malId)
    // This replaces any earlier data. If the fetch throws, the state keeps its old value.
    detailedAnimeFromMal.value = aniListData
}
