package com.lanvilix.tensei.ui.screens.profile

class FavoriteMangaKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<*>,
) : (Int) -> Any {
    /**
     * Passes the index and its item to key; an index outside items throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
