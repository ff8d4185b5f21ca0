/*
 * Adapts an item-based content-type function to the index-based form lazy lists take.
 */
package com.lanvilix.tensei.ui.screens.character

internal class CharacterStaffItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
