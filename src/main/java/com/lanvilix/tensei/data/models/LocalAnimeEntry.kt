package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * A list status kept on the device while signed out; totalEpisodes may be unknown.
 */
@Serializable
data class LocalAnimeEntry(
    val animeId: Int,
    val status: String,
    val progress: Int,
    val totalEpisodes: Int?
)
