/*
 * Exposes a LazyListState as a provider that returns its current layoutInfo on each call.
 */
package com.lanvilix.tensei.ui.components

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState

internal class LazyListLayoutInfoProvider(
    private val listState: LazyListState
) : () -> LazyListLayoutInfo {
    override fun invoke(): LazyListLayoutInfo = listState.layoutInfo
}
