/*
 * A TMDB show's season entry; a missing episode_count decodes as 0.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class TmdbSeason(
    val season_number: Int,
    val episode_count: Int = 0
)
