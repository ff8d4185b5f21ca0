/*
 * Serializable wrapper around one recommended media entry, null when the key is absent.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MangaDetailRecommendationNode(
    val mediaRecommendation: MangaExploreMedia? = null,
)
