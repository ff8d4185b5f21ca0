package com.lanvilix.tensei.ui.screens.explore

import androidx.compose.foundation.pager.PagerState

import com.lanvilix.tensei.util.ErrorHandler

internal suspend fun autoScrollToNextPage(pagerState: PagerState) {

    try {

        // Moves exactly one page forward, with no wrap-around; the index isn't bounded here.
        pagerState.animateScrollToPage(pagerState.currentPage + 1)
    } catch (e: Exception) {
        // Auto-scrolling is best-effort; a failed step is only reported, never rethrown.
        ErrorHandler.ignore("FeaturedCarousel", "best-effort operation failed", e)
    }
}
