/*
 * Turns an index into a lazy-list key by passing the index and its history entry to the key
 * function.
 */
package com.lanvilix.tensei.ui.screens.profile

import com.lanvilix.tensei.api.jikan.JikanHistoryEntry

class HistoryEntryKey(
    private val key: (Int, JikanHistoryEntry) -> Any,
    private val items: List<JikanHistoryEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
