/*
 * Holds a list of character nodes; if the nodes field is absent, it decodes as an empty list.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AllCharactersConnection(
    val nodes: List<CharacterData> = emptyList()
)
