/*
 * Turns a per-anime span function into the index-based span lookup a lazy grid calls, passing its
 * span scope along.
 */
package com.lanvilix.tensei.ui.screens.search

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.lanvilix.tensei.data.models.ExploreAnime

internal class AnimeSearchGridSpan(
    private val span: (LazyGridItemSpanScope, ExploreAnime) -> GridItemSpan,
    private val items: List<ExploreAnime>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The scope is forwarded unchanged, so the span function can read grid details such as
     * maxLineSpan.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan = span(scope, this.items[index])
}
