/*
 * Builds the AniList manga lists as a map from status to MangaMedia. It stops early with false
 * when the sign-in is not AniList's, when the token or user name is missing, or when the fetch
 * fails.
 */
package com.lanvilix.tensei.viewmodel

import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.api.myanimelist.LoginProvider
import com.lanvilix.tensei.data.models.MangaMedia

/**
 * Loads the signed-in AniList user's manga lists by status into [MainViewModel.mangaLists]; false when that fails
 * or the sign-in is not AniList's.
 */
suspend fun MainViewModel.fetchMangaLists(): Boolean {
    if (loginProvider.value != LoginProvider.ANILIST) return false
    // On any of these early returns, _mangaLists keeps its previous value.
    val entries = repository.fetchMangaList(authToken.value ?: return false, userName.value ?: return false) ?: return false
    // Entries without media are dropped first, so the media!! below cannot throw. A null status is
    // grouped under "", so CURRENT, CURRENT and null give the keys "CURRENT" (2 entries) and "" (1
    // entry).
    _mangaLists.value = entries.filter { it.media != null }.groupBy({ it.status.orEmpty() }) { entry ->
        val media = entry.media!!
        MangaMedia(
            id = media.id,
            title = media.title.romaji ?: media.title.english ?: "Unknown",
            titleEnglish = media.title.english,
            coverImage = media.coverImage?.extraLarge ?: media.coverImage?.large ?: "",
            totalChapters = media.chapters ?: 0,
            progress = entry.progress ?: 0,
            averageScore = media.averageScore,
            format = media.format,
        )
    }
    return true
}
