package com.lanvilix.tensei.ui.screens.details

/**
 * Key lambda for the recommendations' itemsIndexed list; behaves like [StaffItemKey].
 */
class RecommendationItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : Function1<Int, Any> {
    /**
     * Index must fall within items. The key lambda receives both index and element.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
