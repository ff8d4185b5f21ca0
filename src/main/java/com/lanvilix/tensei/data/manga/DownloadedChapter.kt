/*
 * Describes one stored chapter: its number, label, page file paths and page count.
 */
package com.lanvilix.tensei.data.manga

data class DownloadedChapter(
    val chapterNumber: Float,
    val chapterTitle: String,
    val pageFiles: List<String>,
    val totalPages: Int,
)
