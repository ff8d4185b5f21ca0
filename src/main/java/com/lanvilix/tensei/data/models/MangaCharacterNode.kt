/*
 * Serializable character entry with a required integer id and an optional name and image.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MangaCharacterNode(
    val id: Int,
    val name: MangaCharacterName? = null,
    val image: MediaCoverImage? = null,
)
