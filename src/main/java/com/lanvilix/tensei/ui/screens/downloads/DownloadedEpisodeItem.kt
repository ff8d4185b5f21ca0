/*
 * Renders one downloaded episode as a card in a lazy list. It looks up the item by index, joins it
 * with TMDB episode data and saved offline playback progress, and derives the size, progress and
 * remaining-time values. These go to DownloadedEpisodeItemContent, while the play callback and the
 * shared delete-target state pass straight through.
 */
package com.lanvilix.tensei.ui.screens.downloads

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.data.models.TmdbEpisode
import com.lanvilix.tensei.download.EpisodeDownloadManager

class DownloadedEpisodeItem(
    private val items: List<EpisodeDownloadManager.DownloadInfo>,
    private val tmdbEpisodes: Map<Int, TmdbEpisode>,
    private val playbackPositions: Map<String, Long>,
    private val playbackDurations: Map<String, Long>,
    private val isOled: Boolean,
    private val onPlay: (EpisodeDownloadManager.DownloadInfo) -> Unit,
    private val episodeToDeleteState: MutableState<EpisodeDownloadManager.DownloadInfo?>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val ep = items[index]
        // Lookup is by episode number; the value is null when no TMDB entry exists for it.
        val tmdbEp = tmdbEpisodes[ep.episode]
        // Both playback maps use this key shape, e.g. anime 12, episode 3 reads "12_3_offline";
        // missing entries fall back to 0.
        val key = "${ep.animeId}_${ep.episode}_offline"
        val savedPosition = playbackPositions[key] ?: 0L
        val savedDuration = playbackDurations[key] ?: 0L
        // Falls back to the bytes downloaded so far when the total is unknown (zero or negative).
        val totalSize = if (ep.totalBytes > 0L) ep.totalBytes else ep.downloadedBytes
        // Both values must be positive to avoid dividing by zero; e.g. 300000 of 1200000 ms gives
        // 0.25.
        val progressRatio = if (savedPosition > 0L && savedDuration > 0L) {
            (savedPosition.toFloat() / savedDuration.toFloat()).coerceIn(0f, 1f)
        } else 0f
        // Shown only while partway through; e.g. 90500 ms remaining gives 1 minute and 30 seconds,
        // so "1:30 left".
        val timeRemaining = if (savedPosition > 0L && savedPosition < savedDuration) {
            val remainingMs = savedDuration - savedPosition
            val remainingMins = (remainingMs / 60000).toInt()
            val remainingSecs = ((remainingMs % 60000) / 1000).toInt()
            "$remainingMins:${"%02d".format(remainingSecs)} left"
        } else null
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (isOled) Color(0xFF111111) else MaterialTheme.colorScheme.surface
            )
        ) {
            DownloadedEpisodeItemContent(
                ep = ep,
                tmdbEp = tmdbEp,
                isOled = isOled,
                savedPosition = savedPosition,
                totalSize = totalSize,
                progressRatio = progressRatio,
                timeRemaining = timeRemaining,
                onPlay = onPlay,
                episodeToDeleteState = episodeToDeleteState
            )
        }
    }

}
