/*
 * Turns an index-and-item key function into an index-only one by looking the item up in items.
 */
package com.lanvilix.tensei.ui.components

import com.lanvilix.tensei.data.models.ExploreAnime

class ExploreAnimeIndexedKey(
    private val key: (Int, ExploreAnime) -> Any,
    private val items: List<ExploreAnime>
) : (Int) -> Any {
    override fun invoke(index: Int) =
        key(index, items[index])
}
