package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * Only id is required; a missing name or image decodes as null instead of failing.
 */
@Serializable
data class MangaDetailCharacterNode(
    val id: Int,
    val name: MangaCharacterName? = null,
    val image: MediaCoverImage? = null
)
