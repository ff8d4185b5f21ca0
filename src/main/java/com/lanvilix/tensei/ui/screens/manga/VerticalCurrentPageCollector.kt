/*
 * From each lazy list layout snapshot, picks the item with the most pixels inside the viewport and
 * reports its index as the current page.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import kotlinx.coroutines.flow.FlowCollector

internal class VerticalCurrentPageCollector(
    private val onCurrentPage: (index: Int) -> Unit
) : FlowCollector<LazyListLayoutInfo> {
    override suspend fun emit(value: LazyListLayoutInfo) {
        val viewportStart = value.viewportStartOffset
        val viewportEnd = value.viewportEndOffset
        val visibleItemsInfo = value.visibleItemsInfo
        if (visibleItemsInfo.isEmpty()) return

        val mostVisibleItem = visibleItemsInfo.maxByOrNull { item ->
            val itemStart = item.offset
            val itemEnd = itemStart + item.size
            val visibleStart = maxOf(itemStart, viewportStart)
            val visibleEnd = minOf(itemEnd, viewportEnd)
            // Visible height is the item clipped to the viewport: with a viewport of 0–1000, an
            // item at 800 sized 600 shows 200 pixels.
            maxOf(0, visibleEnd - visibleStart)
        }

        mostVisibleItem?.let { onCurrentPage(it.index) }
    }
}
