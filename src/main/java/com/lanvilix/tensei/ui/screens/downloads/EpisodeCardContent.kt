/*
 * Draws one episode row: a 40dp rounded badge, a label and, for saved episodes, a trailing "Saved"
 * text. Every part reads the same flags, and isDownloaded wins over selection wherever both could
 * apply. The selected and unselected badge icons appear only in DownloadMode.SELECTIVE. isOled
 * switches neutral text to pure white. While a download runs, the label adds progress read from
 * inProgressEps for this episode.
 */
package com.lanvilix.tensei.ui.screens.downloads

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DownloadDone
import androidx.compose.material.icons.filled.RadioButtonUnchecked
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanvilix.tensei.download.EpisodeDownloadManager

@Composable
internal fun EpisodeCardContent(
    ep: Int,
    isDownloaded: Boolean,
    isDownloadingNow: Boolean,
    inProgressEps: Map<Int, EpisodeDownloadManager.DownloadInfo>,
    isSelected: Boolean,
    mode: DownloadMode,
    isOled: Boolean
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The badge background has only two tints, one for downloaded or selective-selected
        // episodes and a faint white one for everything else.
        val circleColor = when {
            isDownloaded -> MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
            isSelected && mode == DownloadMode.SELECTIVE -> MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
            else -> Color.White.copy(alpha = 0.08f)
        }
        Box(
            modifier = Modifier
                .size(40.dp)
                .background(circleColor, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center
        ) {
            // The checks run in order, so a downloaded episode shows the done icon even when it is
            // selected in selective mode; the plain number appears only when the episode is not
            // downloaded and the mode is not SELECTIVE.
            if (isDownloaded) {
                Icon(
                    imageVector = Icons.Default.DownloadDone,
                    contentDescription = "Downloaded",
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            } else if (isSelected && mode == DownloadMode.SELECTIVE) {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = "Selected",
                    modifier = Modifier.size(22.dp),
                    tint = MaterialTheme.colorScheme.primary
                )
            } else if (mode == DownloadMode.SELECTIVE) {
                Icon(
                    imageVector = Icons.Default.RadioButtonUnchecked,
                    contentDescription = "Not selected",
                    modifier = Modifier.size(22.dp),
                    tint = Color.White.copy(alpha = 0.35f)
                )
            } else {
                Text(
                    text = ep.toString(),
                    color = if (isOled) Color.White else MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold
                )
            }
        }

        Spacer(Modifier.width(12.dp))

        Column(
            modifier = Modifier.weight(1f)
        ) {
            val label = if (isDownloadingNow) {
                // The caller must set isDownloadingNow only when inProgressEps holds an entry for
                // ep, because the !! throws on a missing key.
                val info = inProgressEps[ep]!!
                // A known total size gives a percentage, and toInt truncates, so a progress of
                // 0.427 shows 42%; with no total, only the downloaded byte count can be shown.
                if (info.totalBytes > 0) {
                    "Episode $ep (${(info.progress * 100).toInt()}%)"
                } else {
                    "Episode $ep (${formatBytes(info.downloadedBytes)})"
                }
            } else {
                "Episode $ep"
            }
            // Unlike the badge, isSelected alone chooses between full and dimmed text whatever the
            // mode, and downloaded episodes always use the primary color.
            val textColor = when {
                isDownloaded -> MaterialTheme.colorScheme.primary
                isSelected -> if (isOled) Color.White else MaterialTheme.colorScheme.onSurface
                else -> if (isOled) Color.White.copy(alpha = 0.35f) else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.35f)
            }
            Text(
                text = label,
                color = textColor,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.SemiBold
            )
        }

        // Appended after the weighted column, so it stays at the row's end edge.
        if (isDownloaded) {
            Text(
                text = "Saved",
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }
}
