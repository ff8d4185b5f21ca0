package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * An anime with the fields the detail views read; status and format may be unknown.
 */
@Serializable
data class DetailedAnimeData(
    val id: Int,
    val title: String,
    val titleRomaji: String?,
    val titleEnglish: String?,
    val cover: String,
    val banner: String?,
    val genres: List<String>,
    val averageScore: Int?,
    val episodes: Int?,
    val year: Int?,
    val latestEpisode: Int?,
    val malId: Int?,
    val siteUrl: String?,
    val status: String? = null,
    val format: String? = null
)
