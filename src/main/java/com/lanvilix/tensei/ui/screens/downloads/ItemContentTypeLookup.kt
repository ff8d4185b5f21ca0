/*
 * Turns an item-based content-type function into an index-based one by reading items[index] first.
 */
package com.lanvilix.tensei.ui.screens.downloads

class ItemContentTypeLookup(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
