package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

/**
 * Recomputes whether the visible paged image is zoomed.
 * Only the page that is currently shown can report a zoomed state.
 */
internal fun updateCurrentPageZoomed(
    pagerState: PagerState,
    pageIndex: Int,
    isZoomedState: MutableState<Boolean>,
    currentPageZoomedState: MutableState<Boolean>
) {
    // Pages other than the current one always report false, so an off-screen zoomed page cannot
    // mark the visible one zoomed.
    val zoomed = if (pagerState.currentPage == pageIndex) {
        isZoomedState.value
    } else {
        false
    }
    currentPageZoomedState.value = zoomed
}
