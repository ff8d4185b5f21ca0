/*
 * Draws the continue-watching card for one anime in a lazy row. invoke takes the media at the
 * given index and passes it to ContinueWatchingCard, along with the shared playback maps, the
 * episode cache, the display flags and the playback key suffix. A click reports the media and the
 * episode to play.
 */
package com.lanvilix.tensei.ui.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.TmdbEpisode as Episode

class ContinueWatchingRowItem(
    private val items: List<AnimeMedia>,
    private val playbackPositions: Map<Int, Long>,
    private val playbackDurations: Map<Int, Long>,
    private val tmdbEpisodeCache: Map<Int, Episode?>,
    private val preferEnglishTitles: Boolean,
    private val disableMaterialColors: Boolean,
    private val playbackKeySuffix: String,
    private val onPlayClick: (AnimeMedia, Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val media = items[index]
        ContinueWatchingCard(
            media = media,
            playbackPositions = playbackPositions,
            playbackDurations = playbackDurations,
            tmdbEpisodeCache = tmdbEpisodeCache,
            preferEnglishTitles = preferEnglishTitles,
            disableMaterialColors = disableMaterialColors,
            playbackKeySuffix = playbackKeySuffix,
            onClick = { onPlayClick(media, media.progress + 1) }
        )
    }
}
