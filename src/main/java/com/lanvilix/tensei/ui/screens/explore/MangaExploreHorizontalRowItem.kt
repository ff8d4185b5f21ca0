/*
 * Draws one manga card of a horizontal lazy row from the item at the given index. It chooses a
 * title and a cover URL, and looks up the entry's status to set the colors. It then lays out a
 * fixed-width clickable card above a label of up to two lines. The card body is handed to
 * MangaExploreHorizontalRowCardContent together with the status colors and the status and read
 * callbacks.
 */
package com.lanvilix.tensei.ui.screens.explore

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.data.models.MangaExploreMedia
import com.lanvilix.tensei.ui.theme.statusColors

internal class MangaExploreHorizontalRowItem(
    private val items: List<Any>,
    private val preferEnglishTitles: Boolean,
    private val mangaStatusMap: Map<Any, String>,
    private val showMangaStatusColors: Boolean,
    private val onMangaClick: (MangaExploreMedia) -> Unit,
    private val context: Context,
    private val showMangaCardButtons: Boolean,
    private val onStatusClick: (MangaExploreMedia) -> Unit,
    private val onReadClick: (MangaExploreMedia) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The list is typed as Any, so a non-MangaExploreMedia element fails here with
        // ClassCastException.
        val item = items[index] as MangaExploreMedia
        // English wins only when preferred and non-blank; with preferEnglishTitles true and
        // english "", romaji is used, and "Unknown" if romaji is null.
        val title = if (preferEnglishTitles && !item.title.english.isNullOrBlank()) {
            item.title.english!!
        } else {
            item.title.romaji ?: "Unknown"
        }
        // Tries the largest cover size first and falls back to an empty URL when coverImage or
        // every size is null.
        val imageUrl = item.coverImage?.extraLarge ?: item.coverImage?.large ?: item.coverImage?.medium ?: ""
        val status = mangaStatusMap[item.id]
        val hasStatus = status != null
        // Stays transparent when colors are off, the id has no status, or the status string has no
        // statusColors entry.
        val statusColor = if (showMangaStatusColors && status != null) statusColors[status] ?: Color.Transparent else Color.Transparent
        // With colors on, a status unknown to statusColors gives black at 0.8 alpha; otherwise
        // black at 0.6.
        val statusTextColor = if (showMangaStatusColors && status != null) {
            (statusColors[status] ?: Color.Black).copy(alpha = 0.8f)
        } else {
            Color.Black.copy(alpha = 0.6f)
        }

        Column(modifier = Modifier.width(120.dp)) {
            Card(
                modifier = Modifier
                    .height(170.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .clickable(onClick = remember(onMangaClick, item) { MangaExploreHorizontalRowClick(onMangaClick, item) }),
                shape = RoundedCornerShape(4.dp)
            ) {
                MangaExploreHorizontalRowCardContent(
                    imageUrl = imageUrl,
                    context = context,
                    title = title,
                    statusColor = statusColor,
                    item = item,
                    showMangaCardButtons = showMangaCardButtons,
                    onStatusClick = onStatusClick,
                    statusTextColor = statusTextColor,
                    onReadClick = onReadClick,
                    hasStatus = hasStatus
                )
            }
            // The fixed 36dp height keeps the label area the same size for one-line and two-line
            // titles, and longer titles are ellipsized.
            Box(modifier = Modifier.width(120.dp).height(36.dp)) {
                Text(
                    text = title,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Medium,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.padding(top = 8.dp)
                )
            }
        }
    }
}
