package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * A manga as the home lists, detail and reader use it; every field after the title is optional.
 */
@Serializable
data class MangaMedia(
    val id: Int,
    val title: String,
    val titleEnglish: String? = null,
    val coverImage: String = "",
    val totalChapters: Int = 0,
    val progress: Int = 0,
    val averageScore: Int? = null,
    val format: String? = null
)
