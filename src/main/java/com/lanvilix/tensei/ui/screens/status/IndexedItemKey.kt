package com.lanvilix.tensei.ui.screens.status

internal class IndexedItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * An index past the end of items throws rather than producing a key.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
