/*
 * Pairs a CharacterAnimeNode with a staff role, and either defaults to null when absent.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class StaffAnimeEdge(
    val node: CharacterAnimeNode? = null,
    val staffRole: String? = null,
)
