/*
 * Adapts a span lambda with receiver, which also needs the item, into the plain form that takes
 * the span scope and an index.
 */
package com.lanvilix.tensei.ui.screens.status

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.lanvilix.tensei.data.models.AnimeMedia

internal class AnimeGridItemSpan(
    private val span: LazyGridItemSpanScope.(index: Int, item: AnimeMedia) -> GridItemSpan,
    private val items: List<AnimeMedia>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope becomes the lambda's receiver, and the item comes from items at the same index.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, index, items[index])
}
