package com.lanvilix.tensei.ui.screens.character

/**
 * Returns null for every item, so no item gets a key of its own.
 */
internal object StaffItemsNoKey : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
