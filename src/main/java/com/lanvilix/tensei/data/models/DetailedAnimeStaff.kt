/*
 * Serializable list of staff edges; decodes to an empty list when the field is absent.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class DetailedAnimeStaff(
    val edges: List<DetailedAnimeStaffEdge> = emptyList()
)
