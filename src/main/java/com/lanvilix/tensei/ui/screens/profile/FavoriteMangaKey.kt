/*
 * Turns an index into a lazy-list key by passing the index and its manga to the supplied key
 * function.
 */
package com.lanvilix.tensei.ui.screens.profile

import com.lanvilix.tensei.data.models.MangaFavorite

class FavoriteMangaKey(
    private val key: (Int, MangaFavorite) -> Any,
    private val items: List<MangaFavorite>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
