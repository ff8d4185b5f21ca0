/*
 * Draws the continue-watching card for one entry of a lazy list. invoke takes the entry at the
 * given index and passes it to ContinueWatchingEpisodeCard, along with the shared playback
 * position, duration and episode-cache maps and the two display flags. The card's play and dismiss
 * callbacks each report that entry to this class's handlers.
 */
package com.lanvilix.tensei.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lanvilix.tensei.data.models.ContinueWatchingEntry

class ContinueWatchingEpisodeItem(
    private val items: List<ContinueWatchingEntry>,
    private val playbackPositions: Map<Int, Long>,
    private val playbackDurations: Map<Int, Long>,
    private val tmdbEpisodeCache: Map<Int, Episode?>,
    private val preferEnglishTitles: Boolean,
    private val disableMaterialColors: Boolean,
    private val onPlayClick: (ContinueWatchingEntry) -> Unit,
    private val onDismissClick: (ContinueWatchingEntry) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val entry = items[index]
        ContinueWatchingEpisodeCard(
            entry = entry,
            playbackPositions = playbackPositions,
            playbackDurations = playbackDurations,
            tmdbEpisodeCache = tmdbEpisodeCache,
            preferEnglishTitles = preferEnglishTitles,
            disableMaterialColors = disableMaterialColors,
            onPlayClick = { onPlayClick(entry) },
            onDismissClick = { onDismissClick(entry) }
        )
    }
}
