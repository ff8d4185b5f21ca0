/*
 * Immutable progress of one chapter batch; the download manager publishes a fresh copy after each
 * chapter, and -1 means no chapter has started.
 */
package com.lanvilix.tensei.data.manga

data class MangaBatchDownloadState(
    val mangaId: Int,
    val mangaTitle: String,
    val totalChapters: Int,
    val completedChapters: Int = 0,
    val failedChapters: Int = 0,
    val currentIndex: Int = -1,
    val isComplete: Boolean = false,
    val currentChapterNumber: Float? = null,
    val completedNumbers: Set<Float> = emptySet(),
    val failedNumbers: Set<Float> = emptySet()
)
