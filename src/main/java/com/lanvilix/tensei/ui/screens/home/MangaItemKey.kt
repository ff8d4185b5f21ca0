/*
 * Builds a list key by passing the index and the manga at that index to the supplied key function.
 * An out-of-range index throws.
 */
package com.lanvilix.tensei.ui.screens.home

import com.lanvilix.tensei.data.models.MangaMedia

class MangaItemKey(
    private val key: (Int, MangaMedia) -> Any,
    private val items: List<MangaMedia>
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
