/*
 * Instantly jumps the list to a target item without animating.
 */
package com.lanvilix.tensei.ui.screens.airing

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollAllUpcomingToTarget(state: LazyListState, targetIndex: Int, isToday: Boolean) {
    // Today keeps 100 pixels above the target visible; other days pin it to the top.
    val scrollOffset = if (isToday) -100 else 0
    state.scrollToItem(targetIndex, scrollOffset)
}
