/*
 * Gives every row index a null content type, after reading items[index] so an out-of-range index
 * still throws.
 */
package com.lanvilix.tensei.ui.screens.explore

class MangaExploreHorizontalRowContentType(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
