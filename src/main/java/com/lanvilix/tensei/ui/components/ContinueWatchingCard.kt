/*
 * Draws one continue-watching card 240 dp wide: the banner, or the cover when there is none, under
 * a play icon, then a progress bar, the display title and an "Episode N" line. Positions,
 * durations and cached TMDB episodes are all looked up by the anime's id, and a tap anywhere on
 * the card calls onClick.
 */
package com.lanvilix.tensei.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.TmdbEpisode as Episode

/**
 * A continue-watching card: the next episode (progress + 1) of an anime being watched, with that episode's TMDB
 * title when the cache (by anime id) holds it and how far it was played.
 */
@Composable
fun ContinueWatchingCard(
    media: AnimeMedia,
    playbackPositions: Map<Int, Long>,
    playbackDurations: Map<Int, Long>,
    tmdbEpisodeCache: Map<Int, Episode?>,
    preferEnglishTitles: Boolean,
    disableMaterialColors: Boolean,
    playbackKeySuffix: String,
    onClick: () -> Unit,
) {
    // The episode after the last one counted: progress 4 shows "Episode 5".
    val next = media.progress + 1
    // A missing position or duration counts as 0, which leaves the bar out.
    val position = playbackPositions[media.id] ?: 0L
    val duration = playbackDurations[media.id] ?: 0L
    // clip comes before clickable, so the press ripple is drawn inside the rounded corners.
    Column(Modifier.width(240.dp).clip(RoundedCornerShape(14.dp)).clickable(onClick = onClick)) {
        Box(Modifier.height(135.dp).fillMaxWidth()) {
            AsyncImage(media.banner ?: media.cover, media.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            Icon(
                Icons.Filled.PlayArrow, "Play",
                Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.5f), RoundedCornerShape(50)).padding(8.dp),
                tint = Color.White,
            )
        }
        // The bar appears only once a duration is known, which also keeps the division below off
        // zero: a position of 600000 in 1440000 fills it to about 0.42.
        if (duration > 0) {
            LinearProgressIndicator(
                { position.toFloat() / duration }, Modifier.fillMaxWidth(),
                color = if (disableMaterialColors) Color.Gray else MaterialTheme.colorScheme.primary,
            )
        }
        Text(media.displayTitle(preferEnglishTitles), Modifier.padding(top = 6.dp), maxLines = 1, overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.labelLarge)
        // The " · title" suffix is added only when the cache holds a non-null episode with a
        // title; otherwise the line is just "Episode N".
        Text(
            "Episode $next" + (tmdbEpisodeCache[media.id]?.title?.let { " · $it" } ?: ""),
            maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelSmall,
        )
    }
}
