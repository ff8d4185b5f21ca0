/*
 * Adapts a key function of index and item into one of index alone, looking the item up in the
 * items list.
 */
package com.lanvilix.tensei.ui.screens.status

import com.lanvilix.tensei.data.models.AnimeMedia

internal class AnimeGridItemKey(
    private val key: (index: Int, item: AnimeMedia) -> Any,
    private val items: List<AnimeMedia>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
