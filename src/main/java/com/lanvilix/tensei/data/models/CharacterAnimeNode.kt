package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * A media a character or staff member appears in; only id is required.
 */
@Serializable
data class CharacterAnimeNode(
    val id: Int,
    val title: MediaTitle? = null,
    val coverImage: MediaCoverImage? = null,
    val format: String? = null
)
