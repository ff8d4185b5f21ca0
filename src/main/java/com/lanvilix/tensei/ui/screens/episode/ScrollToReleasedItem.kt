package com.lanvilix.tensei.ui.screens.episode

import androidx.compose.foundation.lazy.LazyListState

/**
 * Scrolls the list to the item at index [released].
 */
internal suspend fun scrollToReleasedItem(listState: LazyListState, released: Int) {
    // [released] is used directly as the index, and offset 0 aligns that item's top with the
    // viewport start.
    listState.animateScrollToItem(released, 0)
}
