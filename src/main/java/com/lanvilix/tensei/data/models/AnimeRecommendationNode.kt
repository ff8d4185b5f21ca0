/*
 * Models one recommendation entry; an absent mediaRecommendation decodes as null instead of
 * failing.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AnimeRecommendationNode(
    val mediaRecommendation: AnimeRelationNode? = null
)
