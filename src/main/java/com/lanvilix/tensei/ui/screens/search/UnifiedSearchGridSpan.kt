/*
 * Turns a per-item span function into the index-based span lookup the unified search grid calls.
 */
package com.lanvilix.tensei.ui.screens.search

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class UnifiedSearchGridSpan(
    private val span: (LazyGridItemSpanScope, UnifiedSearchItem) -> GridItemSpan,
    private val items: List<UnifiedSearchItem>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Indexes straight into items, so an index past its end throws IndexOutOfBoundsException.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, this.items[index])
}
