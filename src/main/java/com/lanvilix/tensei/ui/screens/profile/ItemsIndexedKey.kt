package com.lanvilix.tensei.ui.screens.profile

/**
 * Adapts an index-only key lambda by passing both the index and the item at that index; keys must
 * be unique.
 */
internal class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
