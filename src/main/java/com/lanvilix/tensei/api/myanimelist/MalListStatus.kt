package com.lanvilix.tensei.api.myanimelist

import kotlinx.serialization.Serializable

/**
 * The user's MyAnimeList v2 list_status; keys keep their JSON spelling, and all have defaults.
 */
@Serializable
data class MalListStatus(
    val status: String? = null,
    val score: Int = 0,
    val num_episodes_watched: Int = 0,
    val is_rewatching: Boolean = false,
    val updated_at: String? = null
)
