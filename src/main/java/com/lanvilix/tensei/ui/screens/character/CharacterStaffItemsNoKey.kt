package com.lanvilix.tensei.ui.screens.character

/**
 * Returns null for any item, so no item gets a key of its own.
 */
internal object CharacterStaffItemsNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
