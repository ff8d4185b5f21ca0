package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * One AniList anime list row: id is the entry's own id, mediaId the anime's.
 */
@Serializable
data class MediaListEntry(
    val id: Int,
    val mediaId: Int,
    val status: String? = null,
    val progress: Int? = null,
    val score: Double? = null,
    val media: ExploreMedia? = null
)
