package com.lanvilix.tensei.ui.screens.explore

import com.lanvilix.tensei.data.models.MangaExploreMedia

// All items share the default (null) content type; the list access keeps the index bounds check.
class ItemContentTypeLookupAlt(
    private val items: List<MangaExploreMedia>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        // Null for every item, so composition reuse is never split by type.
        return null
    }
}
