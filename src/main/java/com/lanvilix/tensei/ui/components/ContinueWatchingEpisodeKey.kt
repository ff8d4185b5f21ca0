/*
 * Turns a key function of index and entry into the index-only key a lazy list asks for, by looking
 * up the entry first.
 */
package com.lanvilix.tensei.ui.components

import com.lanvilix.tensei.data.models.ContinueWatchingEntry

class ContinueWatchingEpisodeKey(
    private val key: (index: Int, item: ContinueWatchingEntry) -> Any,
    private val items: List<ContinueWatchingEntry>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        val item = items[index]
        return key(index, item)
    }
}
