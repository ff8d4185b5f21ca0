/*
 * Builds a grid key from both the index and the item at that index.
 */
package com.lanvilix.tensei.ui.screens.downloads

class EpisodeItemsIndexedKey(
    private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>,
) : ((Int) -> Any) {
    override fun invoke(p1: Int): Any = key(p1, items[p1])
}
