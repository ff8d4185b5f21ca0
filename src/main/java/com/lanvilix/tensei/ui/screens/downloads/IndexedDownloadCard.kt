/*
 * Draws one card for each episode number in a lazy list. It looks up that episode's live download
 * entry for the named anime and turns the entry's state into four flags. The flags choose the
 * card's background colour, with OLED mode using fixed colours, and are passed with the episode to
 * the card body.
 */
package com.lanvilix.tensei.ui.screens.downloads

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.download.EpisodeDownloadManager

class IndexedDownloadCard(
    private val items: List<Int>,
    private val isOled: Boolean,
    private val downloadsInfo: State<Map<String, EpisodeDownloadManager.DownloadInfo>>,
    private val animeName: String
) : LazyContent {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val episode = items[index]
        // Reading the state's value here makes the card recompose when the map changes. If several
        // entries share this anime and episode, the first one in the map's iteration order wins.
        val downloadInfo = downloadsInfo.value.values.firstOrNull {
            it.animeName == animeName && it.episode == episode
        }

        // With no matching entry, downloadInfo is null and all four flags are false, so the card
        // uses the else colour branch.
        val isDownloading = downloadInfo?.state == EpisodeDownloadManager.STATE_DOWNLOADING
        val isFailed = downloadInfo?.state == EpisodeDownloadManager.STATE_FAILED
        val isQueued = downloadInfo?.state == EpisodeDownloadManager.STATE_QUEUED
        val isIdle = downloadInfo?.state == EpisodeDownloadManager.STATE_IDLE

        Card(
            modifier = Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(
                containerColor = when {
                    // All the flags come from one state value, so at most one is true. Queued,
                    // idle and unmatched episodes all reach the else branch, which outside OLED
                    // mode uses the same translucent colour as downloading.
                    isDownloading -> if (isOled) {
                        MaterialTheme.colorScheme.primaryContainer
                    } else {
                        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
                    }
                    isFailed -> Color(if (isOled) 0xFF2E1A1A else 0xFFFFEBEE)
                    else -> if (isOled) {
                        Color(0xFF1A1A2E)
                    } else {
                        MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
                    }
                }
            ),
            shape = RoundedCornerShape(12.dp)
        ) {
            DownloadCardBody(
                isDownloading = isDownloading,
                isFailed = isFailed,
                isQueued = isQueued,
                isIdle = isIdle,
                isOled = isOled,
                episode = episode
            )
        }
    }
}
