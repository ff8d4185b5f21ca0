package com.lanvilix.tensei.ui.screens.profile

class FavoriteAnimeContentType(
    private val items: List<*>,
) : (Int) -> Any? {
    /**
     * Reading items[index] still throws when the index lies outside the list.
     */
    override fun invoke(index: Int): Any? {
        // Every item shares the default (null) content type.
        items[index]
        return null
    }
}
