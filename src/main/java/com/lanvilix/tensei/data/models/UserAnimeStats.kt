package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * AniList anime statistics; missing numbers decode as zero.
 */
@Serializable
data class UserAnimeStats(
    val count: Int = 0,
    val episodesWatched: Int = 0,
    val minutesWatched: Int = 0,
    val meanScore: Double = 0.0
)
