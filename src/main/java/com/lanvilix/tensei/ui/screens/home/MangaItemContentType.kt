package com.lanvilix.tensei.ui.screens.home

import com.lanvilix.tensei.data.models.MangaMedia

/**
 * Every valid index maps to the same null content type.
 */
class MangaItemContentType(
    private val items: List<MangaMedia>
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        // Items carry no content type; the lookup still checks the index.
        items[index]
        return null
    }
}
