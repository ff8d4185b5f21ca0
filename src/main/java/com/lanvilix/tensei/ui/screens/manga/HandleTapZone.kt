/*
 * Maps a tap in the previous or next zone to a one-page animated pager scroll, or, at the
 * chapter's first or last page, to the matching chapter callback.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.foundation.pager.PagerState

internal suspend fun handleTapZone(
    isPrevZone: Boolean,
    pagerState: PagerState,
    chapterImages: List<String>,
    onNextChapter: () -> Unit,
    onPrevChapter: () -> Unit
) {
    when {
        isPrevZone && pagerState.currentPage > 0 -> {
            pagerState.animateScrollToPage(pagerState.currentPage - 1)
        }
        // With 10 images, pages 0–8 scroll here, and page 9 (lastIndex) calls onNextChapter.
        !isPrevZone && pagerState.currentPage < chapterImages.lastIndex -> {
            pagerState.animateScrollToPage(pagerState.currentPage + 1)
        }
        !isPrevZone && pagerState.currentPage == chapterImages.lastIndex -> {
            onNextChapter()
        }
        isPrevZone && pagerState.currentPage == 0 -> {
            onPrevChapter()
        }
    }
}
