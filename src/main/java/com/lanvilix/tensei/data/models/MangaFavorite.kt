package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * A favourite manga; only id is required.
 */
@Serializable
data class MangaFavorite(
    val id: Int,
    val title: MangaTitle? = null,
    val coverImage: MediaCoverImage? = null
)
