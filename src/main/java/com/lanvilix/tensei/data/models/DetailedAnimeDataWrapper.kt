/*
 * Serializable wrapper whose Media field is required, so decoding fails without it.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class DetailedAnimeDataWrapper(
    val Media: DetailedAnimeMedia
)
