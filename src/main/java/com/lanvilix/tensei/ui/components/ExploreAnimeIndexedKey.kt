package com.lanvilix.tensei.ui.components

class ExploreAnimeIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * Passes the item at index to key; index must lie within items.
     */
    override fun invoke(index: Int) =
        key(index, items[index])
}
