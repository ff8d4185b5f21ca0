/*
 * Instantly jumps the list to an item, leaving 100 pixels above it visible.
 */
package com.lanvilix.tensei.ui.screens.airing

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollAllUpcomingToNowIndicator(state: LazyListState, index: Int) {
    state.scrollToItem(index, -100)
}
