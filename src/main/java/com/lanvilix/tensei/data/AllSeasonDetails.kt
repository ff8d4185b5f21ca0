package com.lanvilix.tensei.data

import com.lanvilix.tensei.data.models.TmdbEpisode
import com.lanvilix.tensei.data.models.TmdbSeason
import com.lanvilix.tensei.data.models.TmdbSeasonDetails
import com.lanvilix.tensei.data.models.TmdbTvDetails

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

// Fetches the details of every season in parallel, dropping seasons that could not be loaded
private suspend fun allSeasonDetails(
    repository: AnimeRepository,
    tvDetails: TmdbTvDetails,
    sortedSeasons: List<TmdbSeason>
): List<TmdbSeasonDetails> = coroutineScope {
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
): List<TmdbSeasonDetails> = coroutineScope {
    // Fetch all seasons in parallel
    betterSortedSeasons.map { season ->
        async { fetchSeason(repository, altTvDetails.id, season.season_number) }
    }.awaitAll().filterNotNull()
}

/**
 * The show's episodes in order, numbered from 1 across its seasons (specials left out).
 */
suspend fun AnimeRepository.tmdbEpisodes(tvDetails: TmdbTvDetails): List<TmdbEpisode> {
    val sortedSeasons = tvDetails.seasons.filter { it.season_number > 0 }.sortedWith(SeasonNumberComparator())
    return allSeasonDetails(this, tvDetails, sortedSeasons).flatMap { it.episodes }.mapIndexed { index, episode ->
        TmdbEpisode(index + 1, episode.name, episode.overview, episode.still_path)
    }
}

suspend fun fetchSeason(repository: AnimeRepository, tvId: Int, seasonNumber: Int): TmdbSeasonDetails? =
    repository.fetchTmdbSeason(tvId, seasonNumber)
