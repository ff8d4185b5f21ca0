/*
 * Animates a pager forward by one page from its current page. Any exception is handed to
 * ErrorHandler.ignore and is not rethrown.
 */
package com.lanvilix.tensei.ui.screens.explore

import androidx.compose.foundation.pager.PagerState
import com.lanvilix.tensei.util.ErrorHandler

/**
 * Auto-scroll to next page.
 */
internal suspend fun scrollToNextPage(pagerState: PagerState) {
    try {
        pagerState.animateScrollToPage(pagerState.currentPage + 1)
    } catch (e: Exception) {
        ErrorHandler.ignore("MangaFeaturedCarousel", "best-effort operation failed", e)
    }
}
