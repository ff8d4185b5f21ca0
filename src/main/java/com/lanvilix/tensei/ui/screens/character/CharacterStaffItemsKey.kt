/*
 * Turns an item-key function into an index-key function over the list.
 */
package com.lanvilix.tensei.ui.screens.character

internal class CharacterStaffItemsKey(private val key: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
