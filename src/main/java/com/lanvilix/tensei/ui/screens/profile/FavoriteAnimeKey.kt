package com.lanvilix.tensei.ui.screens.profile

/**
 * Passes the index and its item to key; an index outside items throws IndexOutOfBoundsException.
 */
class FavoriteAnimeKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
