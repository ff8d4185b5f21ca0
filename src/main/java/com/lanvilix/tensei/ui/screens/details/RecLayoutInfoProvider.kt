/*
 * Wraps a LazyListState as a function that reads its current layoutInfo on every call.
 */
package com.lanvilix.tensei.ui.screens.details

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState

class RecLayoutInfoProvider(
    private val recListState: LazyListState
) : () -> LazyListLayoutInfo {
    override fun invoke(): LazyListLayoutInfo = recListState.layoutInfo
}
