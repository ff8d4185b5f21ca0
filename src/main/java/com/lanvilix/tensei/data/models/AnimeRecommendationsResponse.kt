/*
 * Top-level decoded response, where data holds the Media object with its id and recommendations.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AnimeRecommendationsResponse(
    val data: AnimeRecommendationsData
)
