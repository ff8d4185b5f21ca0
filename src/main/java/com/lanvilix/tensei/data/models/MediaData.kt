package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * The "data" of a single-Media query; Media is null when AniList has no such anime.
 */
@Serializable
data class MediaData(
    val Media: ExploreMedia? = null
)
