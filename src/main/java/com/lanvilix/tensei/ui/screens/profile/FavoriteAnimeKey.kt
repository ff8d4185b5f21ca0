/*
 * Turns an index into a lazy-list key by passing the index and its anime to the supplied key
 * function.
 */
package com.lanvilix.tensei.ui.screens.profile

import com.lanvilix.tensei.api.jikan.JikanFavoriteAnime

class FavoriteAnimeKey(
    private val key: (Int, JikanFavoriteAnime) -> Any,
    private val items: List<JikanFavoriteAnime>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
