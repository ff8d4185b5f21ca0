/*
 * Wraps the single Media object, and the capitalized property name must match the serialized key.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AnimeRecommendationsData(
    val Media: AnimeRecommendationsMedia
)
