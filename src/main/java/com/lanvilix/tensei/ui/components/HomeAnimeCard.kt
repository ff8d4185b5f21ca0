/*
 * Draws one portrait card for the home lists and defines two AnimeMedia helpers that supply the
 * card's text. Each time the cover box is placed, it records its on-screen rectangle into a
 * remembered RectF. Both the cover click and the info button build a HomeAnimeCardBounds from a
 * fresh copy of that rectangle and pass it to their callbacks. The playback position and duration
 * maps, looked up by item id, decide whether a thin progress bar appears under the cover. The
 * title below the cover follows the English-title preference.
 */
package com.lanvilix.tensei.ui.components

import android.graphics.RectF
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanvilix.tensei.data.models.AnimeMedia

/**
 * The title a card shows: the English one when preferred and known.
 */
fun AnimeMedia.displayTitle(preferEnglishTitles: Boolean): String =
    titleEnglish?.takeIf { preferEnglishTitles && it.isNotBlank() } ?: title

/**
 * "progress / total" of the episodes (total unknown: "progress / ?").
 */
fun AnimeMedia.progressText(): String = "$progress / ${totalEpisodes ?: "?"}"

/**
 * A home list card: cover, status colour, progress and an info button. Both clicks report the card's bounds on
 * screen.
 */
@Composable
fun HomeAnimeCard(
    item: AnimeMedia,
    listType: String,
    showStatusColors: Boolean,
    preferEnglishTitles: Boolean,
    playbackPositions: Map<Any, Any>,
    playbackDurations: Map<Any, Any>,
    disableMaterialColors: Boolean,
    showProgressBar: Boolean,
    onClick: (HomeAnimeCardBounds?) -> Unit,
    onInfoClick: (HomeAnimeCardBounds?) -> Unit,
) {
    // One RectF per item id, changed in place by the layout callback below. It is not state, so
    // updating it never triggers recomposition. A new id gets a new, empty rectangle.
    val bounds = remember(item.id) { RectF() }
    // Copies the rectangle at click time, so the bounds passed on keep their values even if the
    // shared RectF is later overwritten by a new placement.
    val cardBounds = { HomeAnimeCardBounds(item.id, item.cover, RectF(bounds)) }
    // Gray replaces the theme's primary colour when material colours are off; of the card's parts,
    // only the progress bar uses this colour.
    val accent = if (disableMaterialColors) Color.Gray else MaterialTheme.colorScheme.primary
    Column(Modifier.width(130.dp)) {
        Box(
            Modifier.height(185.dp).fillMaxWidth().clip(RoundedCornerShape(14.dp))
                .onGloballyPositioned { c ->
                    val p = c.positionInRoot()
                    // positionInRoot gives pixels relative to the root layout, so the rectangle
                    // runs from the top-left corner to that corner plus the measured pixel size.
                    // For example, a box at (16, 300) measuring 390×555 px becomes (16, 300, 406,
                    // 855).
                    bounds.set(p.x, p.y, p.x + c.size.width, p.y + c.size.height)
                }
                .clickable { onClick(cardBounds()) },
        ) {
            AsyncImage(item.cover, item.title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // The dot's colour depends on the list type string passed in, not on anything in the
            // item.
            if (showStatusColors) {
                Box(Modifier.align(Alignment.TopStart).padding(8.dp).size(10.dp).clip(RoundedCornerShape(5.dp))
                    .background(HomeStatusColors.getColor(listType)))
            }
            IconButton(onClick = { onInfoClick(cardBounds()) }, modifier = Modifier.align(Alignment.TopEnd)) {
                Icon(Icons.Outlined.Info, "Info", tint = Color.White)
            }
            Text(
                item.progressText(),
                Modifier.align(Alignment.BottomStart).padding(6.dp)
                    .background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(6.dp)).padding(horizontal = 6.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The maps are untyped, so only values that really are Long count. A missing key or a
        // value of any other type falls back to 0.
        val position = (playbackPositions[item.id] as? Long) ?: 0L
        val duration = (playbackDurations[item.id] as? Long) ?: 0L
        // A duration of 0 hides the bar, which also keeps the division below from ever running
        // with a zero denominator.
        if (showProgressBar && duration > 0) {
            // The fraction watched, for example 600000 of 1440000 ms gives about 0.42.
            LinearProgressIndicator({ position.toFloat() / duration }, Modifier.fillMaxWidth().padding(top = 4.dp), color = accent)
        }
        Text(
            item.displayTitle(preferEnglishTitles),
            Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.labelMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
