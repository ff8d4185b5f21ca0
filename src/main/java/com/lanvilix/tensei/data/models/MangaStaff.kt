/*
 * Serializable holder for a list of staff edges.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * If the edges field is missing, it decodes to an empty list instead of failing.
 */
@Serializable
data class MangaStaff(
    val edges: List<MangaStaffEdge> = emptyList()
)
