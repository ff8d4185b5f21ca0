package com.lanvilix.tensei.data.manga

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.File
import java.net.URI

internal val IMAGE_EXTENSIONS = setOf("jpg", "jpeg", "png", "", "gif")

internal fun slugifyTitle(title: String): String {
    return title.lowercase().trim().replace(Regex(""), "-").trim(*charArrayOf())
}

internal fun humanizeTitleSlug(slug: String): String {
    return slug
        .split(*charArrayOf())
        .filter { it.isNotBlank() }
        .joinToString(" ") { word ->
            if (word.isNotEmpty()) word[0].uppercase() + word.substring(1) else word
        }
}

internal fun parseChapterNumber(name: String): Float? {
    return name
        .removePrefix("chapter-")
        .removePrefix("chapter_")
        .trim()
        .toFloatOrNull()
}

internal fun formatChapterNumber(chapterNumber: Float): String {
    return if (chapterNumber % 1.0f == 0.0f) {
        chapterNumber.toInt().toString()
    } else {
        chapterNumber.toString()
    }
}

internal fun extractExtension(url: String): String {
    try {
        val path = URI(url.substringBefore('?').substringBefore('#'))
            .path!!
        val extension = path
            .substringAfterLast('.', "")
            .lowercase()
        if (extension.isNotEmpty() && extension.length <= 5 && Regex("").matches(extension)) {
            return extension
        }
        return "jpg"
    } catch (e: Exception) {
        val path = url.substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('.', "")
            .lowercase()
        return if (path.isNotEmpty() && path.length <= 5 && Regex("").matches(path)) path else "jpg"
    }
}

/**
 * The downloaded manga: chapters written by [FileStorage] one after another under the chosen folder (or the
 * app's own "manga" folder), each batch reported as [batchState] and the result of the last look at storage as
 * [downloads]. FileStorage keeps no title or cover, so they are kept here by folder name as its title resolver.
 */
class MangaDownloadManager(private val context: Context, private val scope: CoroutineScope) {
    private val prefs = context.getSharedPreferences("manga_downloads", Context.MODE_PRIVATE)
    private val _batchState = MutableStateFlow<MangaBatchDownloadState?>(null)
    val batchState: StateFlow<MangaBatchDownloadState?> = _batchState
    private val _downloads = MutableStateFlow(MangaScanResult())
    internal val downloads: StateFlow<MangaScanResult> = _downloads
    @Volatile private var cancelled = false

    /** The folder chosen for downloads; null for the default one. */
    val folder: String? get() = prefs.getString(FOLDER_KEY, null)

    private val storage: MangaDownloadStorage
        get() = FileStorage(folder?.let(::File) ?: File(context.getExternalFilesDir(null) ?: context.filesDir, "manga")) { slug ->
            prefs.getString("title_$slug", null)?.let { Triple(prefs.getInt("id_$slug", 0), it, prefs.getString("cover_$slug", null).orEmpty()) }
        }

    /** Downloads to [path], or to the default folder for null, and looks at what is there. */
    fun setFolder(path: String?) {
        prefs.edit().putString(FOLDER_KEY, path).apply()
        scope.launch(Dispatchers.IO) { refresh() }
    }

    /** Looks at storage again; a chosen folder that can no longer be read counts as a lost permission. */
    fun refresh() {
        val chosen = folder?.let(::File)
        _downloads.value = if (chosen != null && chosen.exists() && !chosen.canRead()) MangaScanResult(permissionDenied = true) else storage.scan()
    }

    fun isChapterDownloaded(title: String, chapterNumber: Float) = storage.isChapterDownloaded(slugifyTitle(title), chapterNumber)

    /**
     * Downloads the [chapters] of a manga in turn, their pages fetched by [pages], unless a batch is running.
     * A chapter whose pages can't be had or written counts as failed; [cancel] stops after the current page.
     */
    fun downloadChapters(mangaId: Int, title: String, coverUrl: String, chapters: List<MangaDownloadTask>, pages: suspend (String) -> List<String>?) {
        if (_batchState.value?.isComplete == false) return
        val slug = slugifyTitle(title)
        prefs.edit().putString("title_$slug", title).putInt("id_$slug", mangaId).putString("cover_$slug", coverUrl).apply()
        cancelled = false
        var state = MangaBatchDownloadState(mangaId, title, chapters.size)
        _batchState.value = state
        scope.launch(Dispatchers.IO) {
            for (task in chapters) {
                if (cancelled) break
                state = state.copy(currentIndex = task.chapterIndex, currentChapterNumber = task.chapterNumber)
                _batchState.value = state
                val urls = pages(task.chapterId)
                val written = urls != null && storage.writeChapterPages(slug, title, coverUrl, task.chapterNumber, urls) { cancelled }
                if (cancelled) break
                state = if (written) state.copy(completedChapters = state.completedChapters + 1, completedNumbers = state.completedNumbers + task.chapterNumber)
                else state.copy(failedChapters = state.failedChapters + 1, failedNumbers = state.failedNumbers + task.chapterNumber)
                _batchState.value = state
            }
            _batchState.value = state.copy(isComplete = true)
            refresh()
        }
    }

    fun cancel() {
        cancelled = true
    }

    /** Forgets a finished batch, so the chapter sheet shows the chapters again. */
    fun clearBatch() {
        if (_batchState.value?.isComplete == true) _batchState.value = null
    }

    fun deleteManga(manga: DownloadedManga) = inBackground { storage.deleteManga(slugifyTitle(manga.mangaTitle)) }

    fun deleteChapter(manga: DownloadedManga, chapter: DownloadedChapter) =
        inBackground { storage.deleteChapter(slugifyTitle(manga.mangaTitle), chapter.chapterNumber) }

    fun deleteAll() = inBackground { _downloads.value.manga.forEach { storage.deleteManga(slugifyTitle(it.mangaTitle)) } }

    private fun inBackground(change: () -> Unit) {
        scope.launch(Dispatchers.IO) {
            change()
            refresh()
        }
    }

    private companion object {
        const val FOLDER_KEY = "manga_download_folder"
    }
}
