/*
 * Exposes a LazyListState's layoutInfo as a no-argument function, reading the current value on
 * every call.
 */
package com.lanvilix.tensei.ui.screens.airing

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState

internal class ListLayoutInfoProvider(private val listState: LazyListState) : () -> LazyListLayoutInfo {
    override fun invoke(): LazyListLayoutInfo = listState.layoutInfo
}
