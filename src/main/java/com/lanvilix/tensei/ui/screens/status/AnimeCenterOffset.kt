package com.lanvilix.tensei.ui.screens.status

import androidx.compose.foundation.lazy.grid.LazyGridState

// Distance of the item's center from the viewport center, relative to half the viewport height.
internal class AnimeCenterOffset(
    private val gridState: LazyGridState,
    private val index: Int,
) : () -> Float {
    override fun invoke(): Float {
        val layoutInfo = gridState.layoutInfo
        val info = layoutInfo.visibleItemsInfo.find { it.index == index }
        // An item that is not visible reads as 0f, the same as a centered item.
        return info?.let {
            val center = it.offset.y + it.size.height / 2
            // Viewport 800, item center 200: (200 - 400) / 400 = -0.5, above center.
            val viewportCenter = layoutInfo.viewportSize.height / 2
            (center - viewportCenter).toFloat() / viewportCenter
        } ?: 0f
    }
}
