/*
 * Gives every continue-watching entry a null lazy-list content type; indexing still throws when
 * out of range.
 */
package com.lanvilix.tensei.ui.components

import com.lanvilix.tensei.data.models.ContinueWatchingEntry

class ContinueWatchingEpisodeContentType(
    private val items: List<ContinueWatchingEntry>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
