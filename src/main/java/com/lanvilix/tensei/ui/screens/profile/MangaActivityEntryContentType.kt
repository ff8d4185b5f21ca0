/*
 * Maps a lazy-list index to a content type read from items; an index outside items throws.
 */
package com.lanvilix.tensei.ui.screens.profile

internal class MangaActivityEntryContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = items[index]?.let { null }
}
