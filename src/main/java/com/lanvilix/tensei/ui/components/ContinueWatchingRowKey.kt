/*
 * Turns a key function of index and anime into the index-only key a lazy row asks for.
 */
package com.lanvilix.tensei.ui.components

import com.lanvilix.tensei.data.models.AnimeMedia

class ContinueWatchingRowKey(
    private val key: (index: Int, item: AnimeMedia) -> Any,
    private val items: List<AnimeMedia>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
