/*
 * Serializable list of character nodes; a missing nodes field decodes as empty.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class DetailedAnimeCharacters(
    val nodes: List<DetailedAnimeCharacterNode> = emptyList()
)
