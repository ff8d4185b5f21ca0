/*
 * Serializable staff entry with a required integer id plus an optional name and image.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MangaStaffNode(
    val id: Int,
    val name: MangaCharacterName? = null,
    val image: MediaCoverImage? = null
)
