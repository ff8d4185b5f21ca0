package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * An AniList manga Media; id and title are required, the rest may be absent.
 */
@Serializable
data class MangaExploreMedia(
    val id: Int,
    val title: MangaTitle,
    val coverImage: MediaCoverImage? = null,
    val format: String? = null,
    val averageScore: Int? = null,
    val chapters: Int? = null
)
