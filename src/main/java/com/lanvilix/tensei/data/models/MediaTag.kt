package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * One AniList tag; id and name are required.
 */
@Serializable
data class MediaTag(
    val id: Int,
    val name: String,
    val description: String? = null,
    val category: String? = null,
    val rank: Int? = null,
    val isAdult: Boolean? = null
)
