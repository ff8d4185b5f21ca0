package com.lanvilix.tensei.data.models

import com.lanvilix.tensei.network.Endpoints

/**
 * Entries must stay lowercase, since genres are lowercased before the lookup; "Hentai" matches.
 */
private val ADULT_GENRES = setOf("hentai", "nudity")

/**
 * Whether AniList flagged the media as adult OR any of its genres are "explicit".
 */
fun isAdultContent(isAdult: Boolean, genres: List<String>): Boolean =
    isAdult || genres.any { it.lowercase() in ADULT_GENRES }

/**
 * Convert lightweight ExploreAnime to DetailedAnimeData.
 */
fun ExploreAnime.toDetailedAnimeData(): DetailedAnimeData {
    // title fills both leading title slots. siteUrl is always built from id here.
    return DetailedAnimeData(
        id,
        title,
        title,
        titleEnglish,
        cover = cover,
        banner = banner,
        genres = genres,
        averageScore = averageScore,
        episodes = episodes,
        year = year,
        latestEpisode = latestEpisode,
        malId = malId,
        siteUrl = Endpoints.AniList.animePageUrl(id),
    )
}

/**
 * Convert AnimeMedia to DetailedAnimeData.
 */
fun AnimeMedia.toDetailedAnimeData(): DetailedAnimeData {
    // Same mapping as ExploreAnime, except siteUrl falls back to the id-built page only when null.
    return DetailedAnimeData(
        id,
        title,
        title,
        titleEnglish,
        cover = cover,
        banner = banner,
        genres = genres,
        averageScore = averageScore,
        episodes = totalEpisodes,
        year = year,
        siteUrl = siteUrl ?: Endpoints.AniList.animePageUrl(id),
        latestEpisode = latestEpisode,
        malId = malId,
    )
}

/**
 * The list entry of an anime from a card: not watched, no list status or score yet.
 */
fun ExploreAnime.toAnimeMedia() = AnimeMedia(
    id, title, titleEnglish, cover, banner, 0, episodes, latestEpisode, "", averageScore, genres, "", 0, year, malId,
    format = format,
)
