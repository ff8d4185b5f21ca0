/*
 * Lays out a horizontally scrolling home row of manga cards. MangaHorizontalRow feeds each list
 * index to a LazyRow and hands it to a MangaHorizontalRowItem, which holds the list, both click
 * handlers and the Android context, and draws the card for that index.
 * MangaHorizontalRowCardContent draws the card body: a cropped cover loaded with Coil, an optional
 * progress badge and an info button. The title sits under the card. A tap on the card goes to
 * onMangaClick and a tap on the info button goes to onMangaInfoClick, each with the manga at that
 * index.
 */
package com.lanvilix.tensei.ui.screens.home

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.material.icons.outlined.Info
import androidx.compose.runtime.remember
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.data.models.MangaMedia

/**
 * Holds the row's inputs so that each lazy item needs only its index, which must lie within items
 * because items[index] is read directly.
 */
private class MangaHorizontalRowItem(
    private val items: List<MangaMedia>,
    private val onMangaClick: (MangaMedia) -> Unit,
    private val context: Context,
    private val onMangaInfoClick: (MangaMedia) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val manga = items[index]
        // Chooses the badge text. For example, progress 35 of 120 gives "35 / 120", 0 of 120 gives
        // "120 ch.", 12 with totalChapters 0 gives "Ch. 12", and when neither count is above zero
        // the result is null, so no badge is shown.
        val progressText = if (manga.totalChapters > 0 && manga.progress > 0) {
            "${manga.progress} / ${manga.totalChapters}"
        } else if (manga.totalChapters > 0) {
            "${manga.totalChapters} ch."
        } else if (manga.progress > 0) {
            "Ch. ${manga.progress}"
        } else null

        androidx.compose.foundation.layout.Column(
            modifier = androidx.compose.ui.Modifier.width(140.dp),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
            horizontalAlignment = androidx.compose.ui.Alignment.Start
        ) {
            // The same rounded shape serves the clip and the Card, so the tap ripple stays inside
            // the card's corners.
            val shape = androidx.compose.foundation.shape.RoundedCornerShape(14.dp)
            // Remembered against the handler and the manga, so the same click object is reused
            // across recompositions until either one changes.
            val onClick = remember(onMangaClick, manga) { MangaClickAction(onMangaClick, manga) }
            androidx.compose.material3.Card(
                modifier = androidx.compose.ui.Modifier
                    .height(195.dp)
                    .clip(shape)
                    .clickable(onClick = onClick),
                shape = shape
            ) {
                MangaHorizontalRowCardContent(
                    context,
                    manga,
                    progressText,
                    onMangaInfoClick
                )
            }
            // The fixed 40dp height keeps every item 235dp tall in total, whether the title takes
            // one line or two.
            androidx.compose.foundation.layout.Box(
                modifier = androidx.compose.ui.Modifier
                    .width(140.dp)
                    .height(40.dp),
                contentAlignment = androidx.compose.ui.Alignment.TopStart
            ) {
                androidx.compose.material3.Text(
                    text = manga.title,
                    modifier = androidx.compose.ui.Modifier.padding(top = 8.dp),
                    color = androidx.compose.material3.MaterialTheme.colorScheme.onSurface,
                    style = androidx.compose.material3.MaterialTheme.typography.labelMedium,
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Medium,
                    overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                    maxLines = 2
                )
            }
        }
    }
}

/**
 * A home row of manga of one list; a card opens the manga, its info button the manga's details.
 */
@Composable
internal fun MangaHorizontalRow(items: List<MangaMedia>, onMangaClick: (MangaMedia) -> Unit, onMangaInfoClick: (MangaMedia) -> Unit) {
    val itemContent = MangaHorizontalRowItem(items, onMangaClick, androidx.compose.ui.platform.LocalContext.current, onMangaInfoClick)
    androidx.compose.foundation.lazy.LazyRow(
        contentPadding = androidx.compose.foundation.layout.PaddingValues(horizontal = 16.dp),
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
    ) {
        // The key lambda picks manga.id for each entry. MangaItemKey and MangaItemContentType are
        // built from the same list that the index points into.
        items(items.size, key = MangaItemKey({ _, manga -> manga.id }, items), contentType = MangaItemContentType(items)) { index ->
            itemContent(this, index)
        }
    }
}

/**
 * The cover of a manga row card with its progress badge (when there is one) and info button.
 */
@Composable
private fun MangaHorizontalRowCardContent(context: Context, manga: MangaMedia, progressText: String?, onMangaInfoClick: (MangaMedia) -> Unit) {
    // The box has the card's exact size, and the cover fills it with a crop, so covers of any
    // aspect ratio fill the card.
    androidx.compose.foundation.layout.Box(androidx.compose.ui.Modifier.width(140.dp).height(195.dp)) {
        coil.compose.AsyncImage(
            coil.request.ImageRequest.Builder(context).data(manga.coverImage).build(), manga.title,
            androidx.compose.ui.Modifier.matchParentSize(), contentScale = androidx.compose.ui.layout.ContentScale.Crop,
        )
        if (progressText != null) {
            // Padding comes before background here, so the dark translucent plate sits 6dp in from
            // the cover's bottom-left corner.
            androidx.compose.foundation.layout.Box(
                androidx.compose.ui.Modifier.align(androidx.compose.ui.Alignment.BottomStart).padding(6.dp)
                    .background(androidx.compose.ui.graphics.Color.Black.copy(alpha = 0.6f), androidx.compose.foundation.shape.RoundedCornerShape(6.dp)),
            ) { ProgressTextLabel(progressText)() }
        }
        // The button sits over the clickable card, so a tap on it runs the info action rather than
        // opening the manga.
        androidx.compose.material3.IconButton(
            onClick = remember(onMangaInfoClick, manga) { MangaInfoAction(onMangaInfoClick, manga) },
            modifier = androidx.compose.ui.Modifier.align(androidx.compose.ui.Alignment.TopEnd),
        ) {
            androidx.compose.material3.Icon(
                androidx.compose.material.icons.Icons.Outlined.Info, "Info", tint = androidx.compose.ui.graphics.Color.White,
            )
        }
    }
}
