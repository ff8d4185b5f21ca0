package com.lanvilix.tensei.ui.screens.manga

/**
 * Every index reads the list, so out-of-range indexes throw here; returning null gives every page
 * the same content type.
 */
class VerticalPageContentType(private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
