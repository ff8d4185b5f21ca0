/*
 * Binds a history entry to a click callback; a no-argument call passes that entry to it.
 */
package com.lanvilix.tensei.ui.screens.profile

import com.lanvilix.tensei.api.jikan.JikanHistoryEntry

internal class HistoryAnimeClickAction(
    private val onAnimeClick: (JikanHistoryEntry) -> Unit,
    private val entry: JikanHistoryEntry,
) : () -> Unit {
    override fun invoke() {
        onAnimeClick(entry)
    }
}
