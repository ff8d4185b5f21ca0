package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * AniList image sizes; any size may be absent and then decodes as null.
 */
@Serializable
data class MediaCoverImage(
    val extraLarge: String? = null,
    val large: String? = null,
    val medium: String? = null
)
