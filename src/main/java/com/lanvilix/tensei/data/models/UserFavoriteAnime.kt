package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * A favourite anime; only id is required.
 */
@Serializable
data class UserFavoriteAnime(
    val id: Int,
    val title: MediaTitle? = null,
    val coverImage: MediaCoverImage? = null
)
