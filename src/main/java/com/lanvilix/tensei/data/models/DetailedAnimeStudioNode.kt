/*
 * Serializable studio record where both id and name are optional and default to null.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class DetailedAnimeStudioNode(
    val id: Int? = null,
    val name: String? = null,
)
