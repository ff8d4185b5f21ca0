/*
 * Produces the same "EP n" label as EpisodeLabelContent: bold white text in labelMedium style with
 * the same padding, built from the episode number.
 */
package com.lanvilix.tensei.ui.screens.downloads

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.download.EpisodeDownloadManager

class EpisodeLabelContentAlt(private val ep: EpisodeDownloadManager.DownloadInfo) {
    @Composable
    operator fun invoke() {
        // Only the typography comes from MaterialTheme, so the text size follows the theme but the
        // white colour does not.
        Text(
            text = "EP ${ep.episode}",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelMedium
        )
    }
}
