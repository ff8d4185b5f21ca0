/*
 * Wraps a cast list's state in a lambda that reads its layout info afresh on every call, not once.
 */
package com.lanvilix.tensei.ui.screens.details

import androidx.compose.foundation.lazy.LazyListLayoutInfo
import androidx.compose.foundation.lazy.LazyListState

fun castLayoutInfoProvider(castListState: LazyListState): () -> LazyListLayoutInfo = {
    castListState.layoutInfo
}
