package com.lanvilix.tensei.api.myanimelist

import kotlinx.serialization.Serializable

/**
 * The season an anime started in; season is "winter", "spring", "summer" or "fall".
 */
@Serializable
data class MalSeason(
    val year: Int? = null,
    val season: String? = null
)
