package com.lanvilix.tensei.ui.screens.status

// Items carry no content type; the lookup only checks the index.
internal class IndexedItemContentType(
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // An out-of-range index throws here instead of returning null.
        items[index]
        return null
    }
}
