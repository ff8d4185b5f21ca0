package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * Only id is required; a missing name or image decodes as null.
 */
@Serializable
data class CharacterData(
    val id: Int,
    val name: DetailedCharacterName? = null,
    val image: MediaCoverImage? = null
)
