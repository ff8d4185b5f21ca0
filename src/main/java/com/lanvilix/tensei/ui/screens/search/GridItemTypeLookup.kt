/*
 * Maps an index to the content type of that entry in items, and null results pass through.
 */
package com.lanvilix.tensei.ui.screens.search

class GridItemTypeLookup(
    private val contentType: (item: Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
