/*
 * Lets a grid ask for spans by index: it fetches the character at that index, then runs the span
 * lambda with the given scope as its receiver.
 */
package com.lanvilix.tensei.ui.screens.cast

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.lanvilix.tensei.data.models.CharacterData

internal class AllCastScreenSpanMapper(
    private val span: LazyGridItemSpanScope.(CharacterData) -> GridItemSpan,
    private val items: List<CharacterData>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = span(scope, items[index])
}
