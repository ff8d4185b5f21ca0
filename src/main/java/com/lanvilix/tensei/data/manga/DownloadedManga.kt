/*
 * Groups a stored manga's id, title and cover link with its chapters.
 */
package com.lanvilix.tensei.data.manga

data class DownloadedManga(
    val mangaId: Int,
    val mangaTitle: String,
    val coverUrl: String,
    val chapters: List<DownloadedChapter>,
)
