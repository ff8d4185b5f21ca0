package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * Data wrapper holding a page of explore results.
 */
@Serializable
data class MangaExploreData(
    val Page: MangaExplorePage,
)
