/*
 * Gives a content type for each index, always returning null.
 */
package com.lanvilix.tensei.ui.screens.manga

internal class IndexedItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
