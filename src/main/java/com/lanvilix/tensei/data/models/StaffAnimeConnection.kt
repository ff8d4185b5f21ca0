/*
 * Wraps staff edges, and a missing edges field decodes as an empty list.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class StaffAnimeConnection(
    val edges: List<StaffAnimeEdge> = emptyList(),
)
