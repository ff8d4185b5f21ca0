/*
 * Holds recommendation entries as nodes; an absent nodes field decodes to an empty list.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AnimeRecommendations(
    val nodes: List<AnimeRecommendationNode> = emptyList()
)
