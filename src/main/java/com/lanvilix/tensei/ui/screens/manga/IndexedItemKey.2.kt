package com.lanvilix.tensei.ui.screens.manga

private class IndexedItemKey(
    private val key: (index: Int, item: Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    /**
     * The index must lie within items, or the list lookup throws.
     */
    override operator fun invoke(index: Int): Any = key(index, items[index])
}
