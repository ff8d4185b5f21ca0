package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * The full AniList Media of the detail query; only id is required.
 */
@Serializable
data class DetailedAnimeMedia(
    val id: Int,
    val idMal: Int? = null,
    val title: DetailedAnimeTitle? = null,
    val coverImage: MediaCoverImage? = null,
    val bannerImage: String? = null,
    val description: String? = null,
    val episodes: Int? = null,
    val status: String? = null,
    val genres: List<String> = emptyList(),
    val averageScore: Int? = null,
    val seasonYear: Int? = null,
    val format: String? = null,
    val siteUrl: String? = null,
    val nextAiringEpisode: NextAiringEpisode? = null,
    val characters: DetailedAnimeCharacters? = null,
    val staff: DetailedAnimeStaff? = null,
    val studios: DetailedAnimeStudios? = null,
    val trailer: MediaTrailer? = null
)
