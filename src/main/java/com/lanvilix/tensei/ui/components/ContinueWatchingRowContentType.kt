/*
 * Gives every anime in the row a null lazy-list content type; indexing still throws when out of
 * range.
 */
package com.lanvilix.tensei.ui.components

import com.lanvilix.tensei.data.models.AnimeMedia

class ContinueWatchingRowContentType(
    private val items: List<AnimeMedia>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
