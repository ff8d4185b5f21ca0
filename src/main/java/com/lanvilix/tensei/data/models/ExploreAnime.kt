package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * A lightweight anime card for explore, search and the quick-view overlay.
 */
@Serializable
data class ExploreAnime(
    val id: Int,
    val title: String,
    val titleEnglish: String?,
    val cover: String,
    val banner: String?,
    val episodes: Int?,
    val latestEpisode: Int?,
    val averageScore: Int?,
    val genres: List<String>,
    val year: Int?,
    val format: String? = null,
    val malId: Int? = null
)
