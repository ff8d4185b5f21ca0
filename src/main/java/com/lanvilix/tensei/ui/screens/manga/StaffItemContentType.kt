/*
 * Maps each staff list index to a content type, which is null for every index.
 */
package com.lanvilix.tensei.ui.screens.manga

import com.lanvilix.tensei.data.models.MangaStaffEdge

class StaffItemContentType(
    private val items: List<MangaStaffEdge>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val staffEdge = items[index]
        return null
    }
}
