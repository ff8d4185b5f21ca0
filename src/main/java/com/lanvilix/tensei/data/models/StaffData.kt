package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * Only id is required; name, image and occupations may be absent.
 */
@Serializable
data class StaffData(
    val id: Int,
    val name: DetailedCharacterName? = null,
    val image: MediaCoverImage? = null,
    val primaryOccupations: List<String>? = null
)
