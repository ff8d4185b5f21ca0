/*
 * Gives the list's layout info on each call, reading listState.layoutInfo fresh every time rather
 * than keeping a snapshot.
 */
package com.lanvilix.tensei.ui.components

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState

class ExploreAnimeLayoutInfoProvider(
    private val listState: LazyListState
) : () -> LazyListLayoutInfo {
    override fun invoke(): LazyListLayoutInfo =
        listState.layoutInfo
}
