package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * Page wrapper holding the explore media list.
 */
@Serializable
data class MangaExplorePage(
    val media: List<MangaExploreMedia>,
)
