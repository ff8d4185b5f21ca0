/*
 * Keeps downloaded manga as image files under root, with one folder per slug holding one
 * chapter-<number> folder per chapter. scan walks that tree into a MangaScanResult. It takes id,
 * title and cover from titleResolver when that answers; otherwise it uses id 0, a title made from
 * the slug and an empty cover. writeChapterPages fills a chapter folder page by page and skips
 * pages already on disk, so calling it again after a failure resumes the chapter.
 */
package com.lanvilix.tensei.data.manga

import java.io.File
import java.io.FileOutputStream
import java.net.URL

internal class FileStorage(
    private val root: File,
    override val titleResolver: ((slug: String) -> Triple<Int, String, String>?)?,
) : MangaDownloadStorage {

    private fun getMangaDir(slug: String): File {
        // mkdirs runs on every call, so even lookups and deletes create the slug folder.
        return File(root, slug).apply { mkdirs() }
    }

    private fun getChapterDir(slug: String, chapterNumber: Float): File {
        // The number is written with Float.toString, so chapter 3 maps to chapter-3.0.
        return File(getMangaDir(slug), "chapter-${chapterNumber}")
    }

    override fun scan(): MangaScanResult {
        val mangas = mutableListOf<DownloadedManga>()

        // A missing or unreadable root lists as null and yields an empty result.
        val mangaSubdirs = root.listFiles { f -> f.isDirectory } ?: emptyArray()
        for (mangaDir in mangaSubdirs) {
            val slug = mangaDir.name

            val resolved = titleResolver?.invoke(slug)
            val mangaId = resolved?.first ?: 0
            val title = resolved?.second ?: humanizeTitleSlug(slug)
            val coverUrl = resolved?.third ?: ""

            val chapters = mutableListOf<DownloadedChapter>()

            val chapterSubdirs = mangaDir.listFiles { f ->
                f.isDirectory && !f.name.startsWith(".")
            } ?: emptyArray()

            // Folders whose names give no number are dropped. Sorting by the number puts
            // chapter-2.0 before chapter-10.0, which name order would not.
            val sortedChapterDirs = chapterSubdirs
                .mapNotNull { chapterDir ->
                    val num = parseChapterNumber(chapterDir.name)
                    if (num != null) Pair(num, chapterDir) else null
                }
                .sortedBy { it.first }

            for ((chapterNumber, chapterDir) in sortedChapterDirs) {
                val imageFiles = chapterDir.listFiles { f ->
                    f.isFile && f.extension.lowercase() in IMAGE_EXTENSIONS
                } ?: continue

                // Zero-padded names from writeChapterPages keep name order equal to page order,
                // e.g. page-002 before page-010.
                val pageFiles = imageFiles
                    .sortedBy { it.name }
                    .map { it.absolutePath }

                // Folders without images are skipped, so a manga is listed only if some chapter
                // has pages.
                if (pageFiles.isEmpty()) continue

                chapters.add(
                    DownloadedChapter(
                        chapterNumber = chapterNumber,
                        chapterTitle = "Ch. ${formatChapterNumber(chapterNumber)}",
                        pageFiles = pageFiles,
                        totalPages = pageFiles.size,
                    )
                )
            }

            if (chapters.isNotEmpty()) {
                mangas.add(
                    DownloadedManga(
                        mangaId = mangaId,
                        mangaTitle = title,
                        coverUrl = coverUrl,
                        chapters = chapters,
                    )
                )
            }
        }

        return MangaScanResult(mangas)
    }

    override fun isChapterDownloaded(slug: String, chapterNumber: Float): Boolean {
        val chapterDir = getChapterDir(slug, chapterNumber)
        if (!chapterDir.exists()) return false
        // True only when some file has an image extension; a missing or unreadable folder gives
        // false.
        return chapterDir.listFiles()?.any { it.extension.lowercase() in IMAGE_EXTENSIONS } == true
    }

    override suspend fun writeChapterPages(
        slug: String,
        mangaTitle: String,
        coverUrl: String,
        chapterNumber: Float,
        imageUrls: List<String>,
        isCancelled: () -> Boolean,
    ): Boolean {
        val chapterDir = getChapterDir(slug, chapterNumber)
        // getChapterDir creates only the slug folder, so the chapter folder is made here.
        chapterDir.mkdirs()

        var successCount = 0
        for ((i, url) in imageUrls.withIndex()) {
            // Checked before each page; cancelling empties the chapter folder, whereas an error
            // keeps finished pages.
            if (isCancelled()) {
                cleanupChapter(slug, chapterNumber)
                return false
            }
            try {
                val ext = extractExtension(url)
                // Index 0 with extension jpg gives page-001.jpg.
                val filename = "page-${(i + 1).toString().padStart(3, '0')}.$ext"
                val outputFile = File(chapterDir, filename)
                if (outputFile.exists()) {
                    // Skip already-downloaded pages
                    successCount++
                    continue
                }

                // The page is written under a .part name and renamed once whole, so a page cut off
                // by a failure is not counted as done by the next call.
                val partFile = File(chapterDir, "$filename.part")
                // Connecting and each read may wait up to 15 seconds before throwing.
                URL(url).openConnection().apply { connectTimeout = 15_000; readTimeout = 15_000 }.getInputStream().use { input ->
                    FileOutputStream(partFile).use { output ->
                        input.copyTo(output)
                    }
                }
                partFile.renameTo(outputFile)
                successCount++
            } catch (_: Exception) {
                // Any failure ends the whole call; pages already renamed stay and are skipped next
                // time.
                return false
            }
        }
        // An empty URL list returns true.
        return successCount == imageUrls.size
    }

    override fun deleteChapter(slug: String, chapterNumber: Float) {
        val chapterDir = getChapterDir(slug, chapterNumber)
        if (chapterDir.exists()) {
            chapterDir.deleteRecursively()
        }
    }

    override fun deleteManga(slug: String) {
        val mangaDir = getMangaDir(slug)
        if (mangaDir.exists()) {
            mangaDir.deleteRecursively()
        }
    }

    override fun cleanupChapter(slug: String, chapterNumber: Float) {
        val chapterDir = getChapterDir(slug, chapterNumber)
        if (chapterDir.exists()) {
            // Deletes only the folder's direct entries; the folder itself stays.
            chapterDir.listFiles()?.forEach { it.delete() }
        }
    }
}
