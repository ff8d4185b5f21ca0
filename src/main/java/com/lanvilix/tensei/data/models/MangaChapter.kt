package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * One chapter of a manga on MangaDex: id is MangaDex's chapter id, number the chapter number.
 */
@Serializable
data class MangaChapter(
    val id: String,
    val number: Float,
    val title: String
)
