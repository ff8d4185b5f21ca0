package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * An anime as the home lists and the detail screen show it. progress is the watched episode count;
 * listStatus and score are the user's list values ("" and 0 when the anime is not on a list).
 */
@Serializable
data class AnimeMedia(
    val id: Int,
    val title: String,
    val titleEnglish: String?,
    val cover: String,
    val banner: String?,
    val progress: Int,
    val totalEpisodes: Int?,
    val latestEpisode: Int?,
    val status: String,
    val averageScore: Int?,
    val genres: List<String>,
    val listStatus: String,
    val score: Int,
    val year: Int?,
    val malId: Int?,
    val siteUrl: String? = null,
    val format: String? = null,
    val magnetUrl: String? = null,
    val episodeTitles: List<String> = emptyList()
)
