/*
 * Pairs a staff node with its role string; both default to null when absent.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class DetailedAnimeStaffEdge(
    val node: DetailedAnimeStaffNode? = null,
    val role: String? = null
)
