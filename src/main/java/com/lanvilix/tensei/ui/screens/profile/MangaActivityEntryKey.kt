package com.lanvilix.tensei.ui.screens.profile

import com.lanvilix.tensei.data.models.MangaActivityNode

/**
 * Gives the list its index-only key by passing the index and the item at that index to key; keys must
 * be unique.
 */
internal class MangaActivityEntryKey(
    private val key: (Int, MangaActivityNode) -> Any,
    private val items: List<MangaActivityNode>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
