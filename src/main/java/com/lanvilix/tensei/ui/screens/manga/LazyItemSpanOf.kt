/*
 * Lets a lazy grid request spans by index, looking up items[index] and passing it with the grid
 * scope to the span function.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class LazyItemSpanOf<T>(
    private val items: List<T>,
    private val span: (LazyGridItemSpanScope, T) -> GridItemSpan
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, items[index])
}
