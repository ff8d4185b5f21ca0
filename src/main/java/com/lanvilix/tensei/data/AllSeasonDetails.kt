package com.lanvilix.tensei.data

import com.lanvilix.tensei.data.models.TmdbSeason
import com.lanvilix.tensei.data.models.TmdbTvDetails

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Fetches the details of every season in parallel, dropping seasons that could not be loaded
private suspend fun allSeasonDetails(
    repository: AnimeRepository,
    tvDetails: TmdbTvDetails,
    sortedSeasons: List<TmdbSeason>
): List<com.lanvilix.tensei.data.models.TmdbSeasonDetails> = coroutineScope {
    // Fetch all seasons in parallel
    sortedSeasons.map { season ->
        async { fetchSeason(repository, tvDetails.id, season.season_number) }
    }.awaitAll().filterNotNull()
}

// Same as allSeasonDetails, but for the alternative TMDB show
private suspend fun betterAllSeasonDetails(
    repository: AnimeRepository,
    altTvDetails: TmdbTvDetails,
    betterSortedSeasons: List<TmdbSeason>
): List<com.lanvilix.tensei.data.models.TmdbSeasonDetails> = coroutineScope {
    // Fetch all seasons in parallel
    betterSortedSeasons.map { season ->
        async { fetchSeason(repository, altTvDetails.id, season.season_number) }
    }.awaitAll().filterNotNull()
}
