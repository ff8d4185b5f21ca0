/*
 * Jumps the list back to its first item without animating.
 */
package com.lanvilix.tensei.ui.screens.airing

import androidx.compose.foundation.lazy.LazyListState

suspend fun scrollByDayToTop(state: LazyListState) {
    state.scrollToItem(0)
}
