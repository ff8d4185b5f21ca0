/*
 * Decodes a TMDB season; only season_number and each episode_number are required, and the other
 * keys fall back to defaults when absent.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * One TMDB season (/tv/{id}/season/{n}) and its episodes.
 */
@Serializable
data class TmdbSeasonDetails(
    val season_number: Int,
    val episodes: List<TmdbSeasonEpisode> = emptyList()
)

/**
 * A missing name or overview decodes as an empty string, and a missing still_path as null.
 */
@Serializable
data class TmdbSeasonEpisode(
    val episode_number: Int,
    val name: String = "",
    val overview: String = "",
    val still_path: String? = null
)
