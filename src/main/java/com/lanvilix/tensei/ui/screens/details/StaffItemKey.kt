package com.lanvilix.tensei.ui.screens.details

/**
 * Key lambda for an itemsIndexed list: forwards the index and the item at
 * that index to [key].
 */
class StaffItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    /**
     * Throws for an index outside items. The key lambda receives both index and element.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
