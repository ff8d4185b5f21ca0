/*
 * Serializable wrapper for character nodes; an absent nodes field decodes as an empty list.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MangaCharacters(
    val nodes: List<MangaCharacterNode> = emptyList(),
)
