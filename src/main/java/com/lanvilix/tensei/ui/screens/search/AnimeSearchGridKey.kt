/*
 * Maps a grid index to that anime's String key through the key function; Compose needs keys unique
 * across items.
 */
package com.lanvilix.tensei.ui.screens.search

import com.lanvilix.tensei.data.models.ExploreAnime

internal class AnimeSearchGridKey(
    private val key: (ExploreAnime) -> String,
    private val items: List<ExploreAnime>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(this.items[index])
}
