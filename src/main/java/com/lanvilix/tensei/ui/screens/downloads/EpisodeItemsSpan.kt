/*
 * Adapts an item-based span lambda to the grid's index-based signature. It runs the lambda inside
 * the given span scope, passing items[index].
 */
package com.lanvilix.tensei.ui.screens.downloads

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class EpisodeItemsSpan(
    private val span: LazyGridItemSpanScope.(item: Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : ((LazyGridItemSpanScope, Int) -> GridItemSpan) {
    override fun invoke(
        p1: LazyGridItemSpanScope,
        p2: Int,
    ): GridItemSpan = span(p1, items[p2])
}
