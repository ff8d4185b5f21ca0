/*
 * Serializable list entry; a missing node decodes as a default MalAnimeNode, and a missing
 * list_status as null.
 */
package com.lanvilix.tensei.api.myanimelist

import kotlinx.serialization.Serializable

@Serializable
data class MalAnimeListEntry(
    val node: MalAnimeNode = MalAnimeNode(),
    val list_status: MalListStatus? = null
)
