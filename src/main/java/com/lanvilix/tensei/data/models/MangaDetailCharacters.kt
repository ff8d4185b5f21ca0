/*
 * Serializable holder for character nodes; a missing "nodes" key decodes as an empty list.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MangaDetailCharacters(
    val nodes: List<MangaCharacterNode> = emptyList()
)
