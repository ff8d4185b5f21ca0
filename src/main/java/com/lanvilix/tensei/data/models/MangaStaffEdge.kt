/*
 * Serializable edge pairing a staff node with a role; both fields default to null when absent.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MangaStaffEdge(
    val node: MangaStaffNode? = null,
    val role: String? = null
)
