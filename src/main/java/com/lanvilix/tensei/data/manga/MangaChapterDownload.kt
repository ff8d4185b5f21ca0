/*
 * Groups a chapter's id and number with its page image URLs.
 */
package com.lanvilix.tensei.data.manga

data class MangaChapterDownload(
    val chapterId: String,
    val chapterNumber: Float,
    val imageUrls: List<String>
)
