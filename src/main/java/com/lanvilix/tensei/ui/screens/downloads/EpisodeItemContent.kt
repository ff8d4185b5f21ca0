/*
 * Renders one episode's card in the download picker. It works out whether the episode is finished,
 * still downloading, or selected under the current download mode. From that it picks the card's
 * color, opacity and border. Taps toggle the selection only in selective mode while no download
 * runs, and the card's inner content is drawn by EpisodeCardContent.
 */
package com.lanvilix.tensei.ui.screens.downloads

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.lanvilix.tensei.download.EpisodeDownloadManager
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun EpisodeItemContent(
    episode: Int,
    completedEpisodes: Set<Int>,
    inProgressEps: Map<Int, EpisodeDownloadManager.DownloadInfo>,
    rangeFrom: Int,
    rangeTo: Int,
    selectedEpisodes: Set<Int>,
    downloadMode: DownloadMode,
    isOled: Boolean,
    isDownloading: Boolean,
    onEpisodeToggled: (Int) -> Unit,
    ) {
    val isCompleted = completedEpisodes.contains(episode)
    val isInProgress = inProgressEps.containsKey(episode)

    // Selection comes from the mode, not from a stored flag. UNDOWNLOADED marks every episode
    // missing from completedEpisodes. RANGE is inclusive: with rangeFrom 3 and rangeTo 5, episode
    // 5 is selected, and if rangeFrom is greater than rangeTo the range is empty, so nothing is
    // selected.
    val isSelected = when (downloadMode) {
        DownloadMode.ALL -> true
        DownloadMode.UNDOWNLOADED -> !completedEpisodes.contains(episode)
        DownloadMode.SELECTIVE -> selectedEpisodes.contains(episode)
        DownloadMode.RANGE -> episode in rangeFrom..rangeTo
    }

    // Completion is checked before selection, so a finished episode in ALL mode gets the completed
    // color. Off OLED, completed and selected cards share the same tint and differ only by the
    // border.
    val cardBgColor = when {
        isCompleted -> {
            if (isOled) {
                MaterialTheme.colorScheme.primaryContainer
            } else {
                MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
            }
        }
        isSelected -> {
            if (isOled) {
                Color(0xFF1A1A2E)
            } else {
                MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
            }
        }
        else -> {
            if (isOled) {
                Color(0xFF111111)
            } else {
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.3f)
            }
        }
    }

    // A completed but unselected card, as in UNDOWNLOADED mode, keeps full opacity and gets no
    // border.
    Card(
        onClick = {
            // Selection can only be changed in selective mode while nothing is downloading
            if (downloadMode == DownloadMode.SELECTIVE && !isDownloading) {
                onEpisodeToggled(episode)
            }
        },
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (isSelected || isCompleted) 1f else 0.45f)
            .then(
                if (isSelected) Modifier.border(
                    1.dp,
                    Color.White.copy(alpha = 0.4f),
                    RoundedCornerShape(12.dp)
                )
                else Modifier
            ),
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = cardBgColor)
    ) {
        // Passes the derived flags along with the whole in-progress map.
        EpisodeCardContent(
            ep = episode,
            isDownloaded = isCompleted,
            isDownloadingNow = isInProgress,
            inProgressEps = inProgressEps,
            isSelected = isSelected,
            mode = downloadMode,
            isOled = isOled,
        )
    }
}
