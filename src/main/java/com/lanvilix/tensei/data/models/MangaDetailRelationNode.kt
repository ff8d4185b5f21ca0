package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * A media related to a manga (type MANGA or ANIME); only id is required.
 */
@Serializable
data class MangaDetailRelationNode(
    val id: Int,
    val title: MangaTitle? = null,
    val coverImage: MediaCoverImage? = null,
    val chapters: Int? = null,
    val averageScore: Int? = null,
    val format: String? = null,
    val type: String? = null
)
