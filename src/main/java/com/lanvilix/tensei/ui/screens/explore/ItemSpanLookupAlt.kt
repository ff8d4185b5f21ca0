package com.lanvilix.tensei.ui.screens.explore

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.lanvilix.tensei.data.models.MangaExploreMedia

// Resolves the grid span for an index through the supplied span function.
class ItemSpanLookupAlt(
    private val span: (LazyGridItemSpanScope, Int, MangaExploreMedia) -> GridItemSpan,
    private val items: List<MangaExploreMedia>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * Scope passes through unchanged; an index outside items throws IndexOutOfBoundsException
     * before span is called.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
