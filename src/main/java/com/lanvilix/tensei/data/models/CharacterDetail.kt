package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * A character's page: who they are and the media they appear in.
 */
@Serializable
data class CharacterDetail(
    val id: Int,
    val name: DetailedCharacterName? = null,
    val image: MediaCoverImage? = null,
    val description: String? = null,
    val media: CharacterAnimeConnection = CharacterAnimeConnection()
)

/**
 * A staff member's page: who they are and the media they worked on.
 */
@Serializable
data class StaffDetail(
    val id: Int,
    val name: DetailedCharacterName? = null,
    val image: MediaCoverImage? = null,
    val description: String? = null,
    val primaryOccupations: List<String> = emptyList(),
    val staffMedia: StaffAnimeConnection = StaffAnimeConnection()
)
