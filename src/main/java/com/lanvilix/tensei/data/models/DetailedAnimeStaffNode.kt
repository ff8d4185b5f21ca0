/*
 * Serializable staff record: decoding requires id, while name and image fall back to null when
 * missing.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class DetailedAnimeStaffNode(
    val id: Int,
    val name: DetailedCharacterName? = null,
    val image: MediaCoverImage? = null,
)
