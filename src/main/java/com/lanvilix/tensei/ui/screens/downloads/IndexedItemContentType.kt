package com.lanvilix.tensei.ui.screens.downloads

class IndexedItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Every item uses the default (null) content type.
    override fun invoke(index: Int): Any? {
        // The item is still read, so an out-of-range index throws.
        items[index]
        return null
    }
}
