/*
 * Turns a key function of index and item into a per-index key by passing it items[index].
 */
package com.lanvilix.tensei.ui.screens.explore

class MangaExploreHorizontalRowKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(index, items[index])
}
