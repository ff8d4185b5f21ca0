/*
 * Turns a list index into an item key by passing the index and its staff edge to the given key
 * function.
 */
package com.lanvilix.tensei.ui.screens.manga

import com.lanvilix.tensei.data.models.MangaStaffEdge

class StaffItemKey(
    private val key: (Int, MangaStaffEdge) -> Any,
    private val items: List<MangaStaffEdge>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val staffEdge = items[index]
        return key(index, staffEdge)
    }
}
