package com.lanvilix.tensei.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lanvilix.tensei.api.jikan.JikanHistoryEntry

/**
 * Statuses and progressList line up with items by index.
 */
class HistoryEntryItem(
    private val items: List<JikanHistoryEntry>,
    private val preferEnglishTitles: Boolean,
    private val onAnimeClick: (JikanHistoryEntry) -> Unit,
    private val statuses: List<String>,
    private val progressList: List<String>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Remember the click callback per item
        val entry = items[index]

        val onClick = remember(onAnimeClick, entry) {
            HistoryAnimeClickAction(onAnimeClick, entry)
        }

        // If statuses or progressList is shorter, later rows get null.
        HistoryItem(
            entry = entry,
            preferEnglishTitles = preferEnglishTitles,
            onClick = onClick,
            status = statuses.getOrNull(index),
            progress = progressList.getOrNull(index)
        )
    }
}
