package com.lanvilix.tensei.ui.screens.explore

import com.lanvilix.tensei.data.models.MangaExploreMedia

// Resolves the grid item key for an index through the supplied key function.
class ItemKeyLookupAlt(
    private val key: (Int, MangaExploreMedia) -> Any,
    private val items: List<MangaExploreMedia>,
) : (Int) -> Any {
    /**
     * An index outside items throws IndexOutOfBoundsException before key is called.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
