package com.lanvilix.tensei.ui.screens.cast

import com.lanvilix.tensei.data.models.StaffData

// Maps a grid index to the content type of the staff member at that index.
class AllStaffItemContentType(
    private val contentType: (com.lanvilix.tensei.data.models.StaffData) -> Any?,
    private val items: List<StaffData>
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        // Same rule as the span: an index past items.size throws, so the grid count must match
        // this list.
        return contentType(items[index])
    }
}
