package com.lanvilix.tensei.ui.components

import com.lanvilix.tensei.data.models.AnimeMedia

class HomeAnimeHorizontalItemContentType(private val items: List<AnimeMedia>) : (Int) -> Any? {
    // Every item shares the default (null) content type
    override fun invoke(index: Int): Any? {
        // Indexing throws IndexOutOfBoundsException for an index outside items.
        items[index]
        return null
    }
}
