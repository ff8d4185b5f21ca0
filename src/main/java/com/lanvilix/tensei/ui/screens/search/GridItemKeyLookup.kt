/*
 * Adapts a per-item key function to a lookup by index into items.
 */
package com.lanvilix.tensei.ui.screens.search

class GridItemKeyLookup(
    private val key: (item: Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
