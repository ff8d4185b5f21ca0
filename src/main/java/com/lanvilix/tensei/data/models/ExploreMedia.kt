package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * An AniList anime Media (explore pages, list entries, airing slots); only id is required.
 */
@Serializable
data class ExploreMedia(
    val id: Int,
    val idMal: Int? = null,
    val title: MediaTitle? = null,
    val coverImage: MediaCoverImage? = null,
    val bannerImage: String? = null,
    val episodes: Int? = null,
    val nextAiringEpisode: NextAiringEpisode? = null,
    val status: String? = null,
    val averageScore: Int? = null,
    val genres: List<String> = emptyList(),
    val seasonYear: Int? = null,
    val format: String? = null,
    val siteUrl: String? = null,
    val isAdult: Boolean = false
)
