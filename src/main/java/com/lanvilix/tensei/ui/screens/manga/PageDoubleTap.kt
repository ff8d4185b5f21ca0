/*
 * Detects a double tap on a pager page and increments a counter keyed by the current page index in
 * a shared snapshot map.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

private suspend fun AwaitPointerEventScope.detectPageDoubleTap(
    pagerState: PagerState,
    doubleTapTriggers: SnapshotStateMap<Int, Int>
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    val firstTime = down.uptimeMillis

    val up = waitForUpOrCancellation()
    // A cancelled first press ends detection without counting anything.
    if (up == null) {
        return
    }

    val secondDown = awaitFirstDown(requireUnconsumed = false)
    val secondTime = secondDown.uptimeMillis

    // The gap is measured between the two press-downs: downs at 1000 and 1250 ms give 250, which
    // counts, while a second down at 1300 ms does not.
    if (secondTime - firstTime < 300) {
        val targetPage = pagerState.currentPage
        doubleTapTriggers[targetPage] = (doubleTapTriggers[targetPage] ?: 0) + 1
        secondDown.consume()
    }
}
