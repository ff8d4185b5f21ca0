/*
 * Carries a media id, and recommendations defaults to null when its key is absent.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AnimeRecommendationsMedia(
    val id: Int,
    val recommendations: AnimeRecommendations? = null
)
