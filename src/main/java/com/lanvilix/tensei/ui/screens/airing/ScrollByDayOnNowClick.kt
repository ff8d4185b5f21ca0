/*
 * Instantly jumps to the now item, showing 100 pixels above it.
 */
package com.lanvilix.tensei.ui.screens.airing

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollByDayOnNowClick(state: LazyListState, index: Int) {
    state.scrollToItem(index, -100)
}
