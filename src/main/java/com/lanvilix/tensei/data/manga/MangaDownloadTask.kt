package com.lanvilix.tensei.data.manga

/**
 * One chapter of a batch download: its place in the manga's chapter list (the batch reports it as
 * [MangaBatchDownloadState.currentIndex]), its MangaDex id and its number.
 */
data class MangaDownloadTask(
    val chapterIndex: Int,
    val chapterId: String,
    val chapterNumber: Float,
)
