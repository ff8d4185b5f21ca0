/*
 * Adapts a two-argument key function to index-only lookup by fetching items[index].
 */
package com.lanvilix.tensei.ui.screens.downloads

class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
