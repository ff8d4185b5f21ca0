/*
 * Scrolls the chapter list, with animation, to the batch download state's current index.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.State

import com.lanvilix.tensei.data.manga.MangaBatchDownloadState

internal class ScrollToCurrentChapter(
    private val chapterListState: LazyListState,
    private val batchState: State<MangaBatchDownloadState?>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        val currentIndex = batchState.value?.currentIndex
        // A null state, a null index or a negative index skips the scroll, so an index of -1
        // leaves the list in place.
        if (currentIndex != null && currentIndex >= 0) {
            chapterListState.animateScrollToItem(currentIndex)
        }
    }
}
