package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * One AniList manga list row: id is the entry's own id, mediaId the manga's.
 */
@Serializable
data class MangaMediaListEntry(
    val id: Int,
    val mediaId: Int,
    val status: String? = null,
    val progress: Int? = null,
    val score: Double? = null,
    val media: MangaExploreMedia? = null
)
