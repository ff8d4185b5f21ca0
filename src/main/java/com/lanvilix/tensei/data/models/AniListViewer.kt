package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * The signed-in AniList user; avatar uses the large and medium sizes.
 */
@Serializable
data class AniListViewer(
    val id: Int,
    val name: String,
    val avatar: MediaCoverImage? = null,
    val statistics: ViewerStatistics? = null
)
