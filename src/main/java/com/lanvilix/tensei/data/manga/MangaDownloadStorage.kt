/*
 * Storage used by the download manager, keyed by title slug and chapter number.
 */
package com.lanvilix.tensei.data.manga

internal interface MangaDownloadStorage {
    fun scan(): MangaScanResult
    fun deleteManga(slug: String)
    fun deleteChapter(slug: String, chapterNumber: Float)
    /**
     * False marks the chapter failed in the manager's batch; isCancelled receives its cancel flag.
     */
    suspend fun writeChapterPages(
        slug: String,
        mangaTitle: String,
        coverUrl: String,
        chapterNumber: Float,
        imageUrls: List<String>,
        isCancelled: () -> Boolean
    ): Boolean
    fun cleanupChapter(slug: String, chapterNumber: Float)
    fun isChapterDownloaded(slug: String, chapterNumber: Float): Boolean
    val titleResolver: ((String) -> Triple<Int, String, String>?)?
}
