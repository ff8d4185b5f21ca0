/*
 * Instantly jumps to the now indicator, showing 100 pixels above it.
 */
package com.lanvilix.tensei.ui.screens.airing

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollByDayToNowIndicator(state: LazyListState, index: Int) {
    state.scrollToItem(index, -100)
}
