package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * The next episode to air; AniList sends null for finished shows.
 */
@Serializable
data class NextAiringEpisode(
    val episode: Int
)
