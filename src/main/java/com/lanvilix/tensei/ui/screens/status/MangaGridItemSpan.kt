/*
 * Adapts a span function that also needs the item into the grid's two-argument span signature,
 * looking the item up by index on each call; an index outside items throws.
 */
package com.lanvilix.tensei.ui.screens.status

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.lanvilix.tensei.data.models.MangaMedia

/**
 * The manga grid's item spans.
 */
internal class MangaGridItemSpan(
    private val span: (LazyGridItemSpanScope, Int, MangaMedia) -> GridItemSpan,
    private val items: List<MangaMedia>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, index, items[index])
}
