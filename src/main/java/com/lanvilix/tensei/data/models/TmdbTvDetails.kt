package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * A TMDB show (/tv/{id}) with its seasons; season 0 holds specials.
 */
@Serializable
data class TmdbTvDetails(
    val id: Int,
    val name: String = "",
    val seasons: List<TmdbSeason> = emptyList()
)
