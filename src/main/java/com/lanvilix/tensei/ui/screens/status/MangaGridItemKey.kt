/*
 * Turns a grid index into an item key by passing the index and its item to the supplied key
 * function.
 */
package com.lanvilix.tensei.ui.screens.status

import com.lanvilix.tensei.data.models.MangaMedia

/**
 * The manga grid's item keys.
 */
internal class MangaGridItemKey(
    private val key: (Int, MangaMedia) -> Any,
    private val items: List<MangaMedia>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
