/*
 * Turns a span rule written per StaffData into the index-based span function a lazy grid expects,
 * by looking up the staff member at that index.
 */
package com.lanvilix.tensei.ui.screens.cast

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import com.lanvilix.tensei.data.models.StaffData

// Maps a grid index to the span computed for the staff member at that index.
class AllStaffItemSpan(
    private val span: androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope.(
        com.lanvilix.tensei.data.models.StaffData
    ) -> androidx.compose.foundation.lazy.grid.GridItemSpan,
    private val items: List<StaffData>
) : Function2<androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope, Int, androidx.compose.foundation.lazy.grid.GridItemSpan> {
    override operator fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        // The scope becomes the rule's receiver; an out-of-range index throws.
        return span(scope, items[index])
    }
}
