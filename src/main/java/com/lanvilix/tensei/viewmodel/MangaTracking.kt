package com.lanvilix.tensei.viewmodel

import androidx.lifecycle.viewModelScope
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.manga.DownloadedManga
import com.lanvilix.tensei.data.models.ChapterImages
import com.lanvilix.tensei.data.models.MangaChapter
import com.lanvilix.tensei.data.models.MangaMediaListEntry
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

private const val SAVE = "save"
private const val DELETE = "delete"

/** Loads the manga's AniList detail (characters, staff, recommendations, relations). */
suspend fun MainViewModel.fetchMangaDetail(id: Int) {
    _mangaDetail.value = repository.fetchMangaDetail(id, authToken.value)
}

fun MainViewModel.clearMangaDetail() {
    _mangaDetail.value = null
    _mangaChapters.value = null
}

/**
 * Loads the chapters MangaDex has for the manga; a blank title is taken from its loaded detail. None found, or a
 * failed request, gives an empty list.
 */
suspend fun MainViewModel.loadMangaChapters(mangaId: Int, title: String) {
    val name = title.ifBlank { _mangaDetail.value?.takeIf { it.id == mangaId }?.title?.romaji.orEmpty() }
    _mangaChapters.value = repository.fetchMangaDexChapters(name).orEmpty()
}

/** The chapter's page addresses, kept until the reader closes; null when MangaDex fails. */
suspend fun MainViewModel.fetchChapterImages(chapter: MangaChapter): List<String>? =
    (mangaChapterImages[chapter.id] ?: repository.fetchMangaDexPages(chapter.id)?.also { mangaChapterImages[chapter.id] = it })
        ?.images

fun MainViewModel.clearMangaChapterImagesCache() = mangaChapterImages.clear()

/**
 * Hands the reader a downloaded manga: its chapters, and their pages as the files on storage, so the reader
 * reads them offline (an id of a downloaded chapter is its place among them).
 */
fun MainViewModel.openDownloadedManga(manga: DownloadedManga) {
    mangaChapterImages.clear()
    _mangaChapters.value = manga.chapters.mapIndexed { index, chapter ->
        mangaChapterImages["$OFFLINE_CHAPTER$index"] = ChapterImages("", chapter.pageFiles)
        MangaChapter("$OFFLINE_CHAPTER$index", chapter.chapterNumber, chapter.chapterTitle)
    }
}

/** Whether the reader's pages are a downloaded manga's (see [openDownloadedManga]). */
val MainViewModel.readsOffline: Boolean get() = _mangaChapters.value?.firstOrNull()?.id?.startsWith(OFFLINE_CHAPTER) == true

private const val OFFLINE_CHAPTER = "offline:"

fun MainViewModel.updateMangaStatus(mediaId: Int, status: String, progress: Int?) =
    track(PendingMangaSync(SAVE, mediaId, status = status, progress = progress))

fun MainViewModel.updateMangaProgress(mediaId: Int, progress: Int) =
    track(PendingMangaSync(SAVE, mediaId, progress = progress))

fun MainViewModel.updateMangaScore(mediaId: Int, score: Int) = track(PendingMangaSync(SAVE, mediaId, score = score))

fun MainViewModel.removeMangaTracking(mediaId: Int) = track(PendingMangaSync(DELETE, mediaId))

/** Applies a tracking change on the device at once, then queues it for AniList. */
private fun MainViewModel.track(sync: PendingMangaSync) {
    val old = _mangaTracking.value[sync.mediaId]
    _mangaTracking.value = if (sync.type == DELETE) _mangaTracking.value - sync.mediaId else {
        _mangaTracking.value + (sync.mediaId to MangaMediaListEntry(
            id = old?.id ?: 0,
            mediaId = sync.mediaId,
            status = sync.status ?: old?.status ?: "CURRENT",
            progress = sync.progress ?: old?.progress ?: 0,
            score = sync.score?.toDouble() ?: old?.score,
            media = old?.media
        ))
    }
    pendingMangaSync += sync.copy(entryId = old?.id)
    flushMangaSync()
}

/**
 * Sends the queued tracking changes to AniList in order while signed in; the first one that fails stays queued
 * with those after it.
 */
fun MainViewModel.flushMangaSync() {
    val token = authToken.value ?: return
    viewModelScope.launch {
        mangaSyncLock.withLock {
            while (pendingMangaSync.isNotEmpty()) {
                val sync = pendingMangaSync.first()
                val sent = if (sync.type == DELETE) {
                    val entryId = sync.entryId?.takeIf { it > 0 } ?: userName.value
                        ?.let { repository.fetchMangaList(token, it) }?.find { it.mediaId == sync.mediaId }?.id
                    entryId == null || repository.deleteListEntry(token, entryId)
                } else {
                    val saved = repository.saveMangaEntry(token, sync.mediaId, sync.status, sync.progress, sync.score)
                    saved?.let { s -> _mangaTracking.value[s.mediaId]?.let { _mangaTracking.value += s.mediaId to it.copy(id = s.id) } }
                    saved != null
                }
                if (!sent) break
                pendingMangaSync.removeAt(0)
            }
        }
    }
}

/** Reloads the tracked manga from AniList, unless changes made here are still waiting to be sent. */
fun MainViewModel.refreshMangaTracking() {
    val token = authToken.value ?: return
    val name = userName.value ?: return
    viewModelScope.launch {
        mangaSyncLock.withLock {
            if (pendingMangaSync.isNotEmpty()) return@withLock
            repository.fetchMangaList(token, name)?.let { list -> _mangaTracking.value = list.associateBy { it.mediaId } }
        }
    }
}
