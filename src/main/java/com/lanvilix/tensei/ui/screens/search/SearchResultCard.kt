/*
 * Draws a single search result cell, for anime and manga alike: a cover with an optional corner
 * badge, the title, then a line of format and score. SearchResultCard takes its values from an
 * ExploreAnime, and any value passed in explicitly wins over the anime's own.
 * MediaSearchResultCard chooses how to call it, either passing the anime item directly or
 * unpacking a manga item into explicit values with a null anime.
 */
package com.lanvilix.tensei.ui.screens.search

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.data.models.MangaExploreMedia
import java.util.Locale

/**
 * A result cell: cover, title, format and score. An anime gives all of these itself; a manga passes them in with a
 * null anime. The badge shows the saved progress of an anime or the list status of a manga.
 */
@Composable
fun SearchResultCard(
    anime: ExploreAnime?,
    title: String? = null,
    cover: String? = null,
    format: String? = null,
    score: Int? = null,
    trackStatus: String? = null,
    animeAiringProgress: String? = null,
    preferEnglishTitles: Boolean = false,
    onClick: () -> Unit,
) {
    // A passed title wins. Otherwise the anime's English title is used only when it is preferred
    // and not blank, and the anime's main title in every other case.
    val shownTitle = title
        ?: anime?.let { if (preferEnglishTitles && !it.titleEnglish.isNullOrBlank()) it.titleEnglish else it.title }
    val shownScore = score ?: anime?.averageScore
    Column(Modifier.padding(4.dp).clickable(onClick = onClick)) {
        // The badge sits over the cover's top-left corner. trackStatus wins over
        // animeAiringProgress, and when both are null no badge is drawn.
        Box {
            AsyncImage(
                model = cover ?: anime?.cover,
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxWidth().aspectRatio(0.7f).clip(RoundedCornerShape(8.dp))
                    .background(MaterialTheme.colorScheme.surfaceVariant),
            )
            (trackStatus ?: animeAiringProgress)?.let { badge ->
                Text(
                    badge,
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.align(Alignment.TopStart).padding(4.dp)
                        .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(4.dp)).padding(horizontal = 4.dp),
                )
            }
        }
        Text(shownTitle.orEmpty(), maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.bodySmall)
        // Score is on a 0 to 100 scale, so 85 becomes 8.5 and the line reads like "TV · ★ 8.5".
        // Locale.US keeps the decimal separator a dot.
        val details = listOfNotNull(
            format ?: anime?.format,
            shownScore?.let { "★ ${String.format(Locale.US, "%.1f", it / 10.0)}" },
        )
        // With neither a format nor a score, the line is left out.
        if (details.isNotEmpty()) {
            Text(details.joinToString(" · "), style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    }
}

/**
 * A cell of the combined results, anime or manga.
 */
@Composable
fun MediaSearchResultCard(
    isAnime: Boolean,
    animeItem: ExploreAnime?,
    mangaItem: MangaExploreMedia?,
    savedProgress: String?,
    preferEnglishTitles: Boolean,
    onClick: () -> Unit,
) {
    // Without a manga item the anime path is taken, even when isAnime is false.
    if (isAnime || mangaItem == null) {
        SearchResultCard(anime = animeItem, animeAiringProgress = savedProgress, preferEnglishTitles = preferEnglishTitles, onClick = onClick)
    } else {
        // The saved progress becomes the manga's list-status badge. A missing cover is passed as
        // an empty string rather than null, so cover ?: anime?.cover never falls through to the
        // null anime.
        SearchResultCard(
            null,
            title = mangaItem.title.english?.takeIf { preferEnglishTitles && it.isNotBlank() } ?: mangaItem.title.romaji ?: "Unknown",
            cover = mangaItem.coverImage?.large ?: mangaItem.coverImage?.medium ?: "",
            format = mangaItem.format,
            score = mangaItem.averageScore,
            trackStatus = savedProgress,
            onClick = onClick,
        )
    }
}
