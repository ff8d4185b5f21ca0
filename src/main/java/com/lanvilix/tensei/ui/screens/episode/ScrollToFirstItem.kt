package com.lanvilix.tensei.ui.screens.episode

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls the list to the item at index 1.
 */
internal suspend fun scrollToFirstItem(listState: LazyListState) {
    // The target is index 1, not 0. Offset 0 puts that item's top at the viewport start.
    listState.animateScrollToItem(1, 0)
}
