/*
 * Suspends while it animates the grid back to item 0 at offset zero.
 */
package com.lanvilix.tensei.ui.screens.explore

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollToTop(gridState: LazyGridState) {
    gridState.animateScrollToItem(0, 0)
}
