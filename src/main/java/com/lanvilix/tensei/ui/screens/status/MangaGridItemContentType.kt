/*
 * Gives every grid index the same null content type.
 */
package com.lanvilix.tensei.ui.screens.status

import com.lanvilix.tensei.data.models.MangaMedia

/**
 * The manga grid's content types.
 */
internal class MangaGridItemContentType(
    private val items: List<MangaMedia>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing throws for an index outside items.
        items[index]
        return null
    }
}
