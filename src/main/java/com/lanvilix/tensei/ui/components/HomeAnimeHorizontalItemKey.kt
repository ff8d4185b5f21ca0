package com.lanvilix.tensei.ui.components

import com.lanvilix.tensei.data.models.AnimeMedia

class HomeAnimeHorizontalItemKey(
    private val key: (index: Int, item: AnimeMedia) -> Any,
    private val items: List<AnimeMedia>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // key receives the item unchanged and must return non-null.
        val item = items[index]
        return key(index, item)
    }
}
