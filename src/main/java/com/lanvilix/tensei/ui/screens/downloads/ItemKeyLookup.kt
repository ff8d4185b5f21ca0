/*
 * Turns an item key function into an index-based one; an out-of-range index throws.
 */
package com.lanvilix.tensei.ui.screens.downloads

class ItemKeyLookup(private val key: Function1<Any?, Any>, private val items: List<Any?>) : Function1<Int, Any> {
    override operator fun invoke(index: Int): Any {
        return key(items[index])
    }
}
