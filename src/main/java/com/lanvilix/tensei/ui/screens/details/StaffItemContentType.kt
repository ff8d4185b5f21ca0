package com.lanvilix.tensei.ui.screens.details

/**
 * Content-type lambda for an itemsIndexed list: reads the item at the index
 * and always reports no content type.
 */
class StaffItemContentType(
    private val items: List<*>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Still throws when the index is out of range. Null makes all items share one type.
        items[index]
        return null
    }
}
