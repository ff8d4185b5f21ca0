/*
 * Renders one manga entry of a lazy list as a card. Browse taps go to the callback, and delete
 * taps are only stored in the shared mangaDeleteConfirm state rather than deleting anything.
 */
package com.lanvilix.tensei.ui.screens.downloads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.lanvilix.tensei.data.manga.DownloadedManga

internal class MangaDownloadsItemContent(
    private val items: List<Any?>,
    private val isOled: Boolean,
    private val onOpenMangaChapters: (DownloadedManga) -> Unit,
    private val mangaDeleteConfirm: MutableState<DownloadedManga?>
) : LazyContent {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry at this index is not a DownloadedManga.
        val manga = items[index] as DownloadedManga
        MangaDownloadsCard(
            manga = manga,
            isOled = isOled,
            onBrowse = { onOpenMangaChapters(manga) },
            onDelete = { mangaDeleteConfirm.value = manga }
        )
    }
}
