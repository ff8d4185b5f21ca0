/*
 * Animates the grid back to its first item.
 */
package com.lanvilix.tensei.ui.screens.status

import androidx.compose.foundation.lazy.grid.LazyGridState

internal suspend fun scrollToTop(gridState: LazyGridState) {
    gridState.animateScrollToItem(0)
}
