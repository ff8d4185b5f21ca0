package com.lanvilix.tensei.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lanvilix.tensei.api.jikan.JikanHistoryEntry

/**
 * Elements of items must be JikanHistoryEntry; statuses and progressList line up with items by
 * index.
 */
class HistoryEntryItem(
    private val items: List<*>,
    private val preferEnglishTitles: Boolean,
    private val onAnimeClick: (JikanHistoryEntry) -> Unit,
    private val statuses: List<*>,
    private val progressList: List<*>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Remember the click callback per item
        val entry = items[index] as JikanHistoryEntry

        val onClick = remember(onAnimeClick, entry) {
            HistoryAnimeClickAction(onAnimeClick, entry)
        }

        // If statuses or progressList is shorter, later rows get null; a non-String element
        // throws.
        HistoryItem(
            entry = entry,
            preferEnglishTitles = preferEnglishTitles,
            onClick = onClick,
            status = statuses.getOrNull(index) as String?,
            progress = progressList.getOrNull(index) as String?
        )
    }
}
