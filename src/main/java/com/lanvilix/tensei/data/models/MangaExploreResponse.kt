package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * Top-level structure of an explore response.
 */
@Serializable
data class MangaExploreResponse(
    val data: MangaExploreData,
)
