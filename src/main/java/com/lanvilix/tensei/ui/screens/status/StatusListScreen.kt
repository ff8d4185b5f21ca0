/*
 * Shows one of the user's anime or manga lists, picked by a status key, as an adaptive grid under
 * a header with back, title and item count. The screen reads both list maps from the view model,
 * drives a single 0-to-1 entrance animation, and hands it, the grid state and the scrolling flag
 * to the grid item content classes, which compute each card's animation. Those classes call
 * StatusListAnimeCard or StatusListMangaCard, and both draw through the shared private
 * StatusListCard, adding their own row of buttons. Anime cards also record their on-screen bounds
 * so their click and info callbacks can receive a snapshot of where the card sits.
 */
package com.lanvilix.tensei.ui.screens.status

import android.graphics.RectF
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.MenuBook
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toAndroidRectF
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.MangaMedia
import com.lanvilix.tensei.ui.components.HomeAnimeCardBounds
import com.lanvilix.tensei.ui.components.HomeStatusColors
import com.lanvilix.tensei.ui.components.displayTitle
import com.lanvilix.tensei.ui.components.progressText
import com.lanvilix.tensei.ui.screens.home.animeListTitle
import com.lanvilix.tensei.ui.screens.home.mangaListTitle
import kotlinx.coroutines.launch

/**
 * Ease-out cubic curve: fast at first, slowing near the end; 0.5 maps to 1 - 0.5³ = 0.875. Input
 * is not clamped, so callers keep t within 0..1 to stay within 0..1.
 */
fun easeOutCubic(t: Float): Float = 1f - (1f - t) * (1f - t) * (1f - t)

/**
 * One list of the user's anime (or manga) with the status [status], as a grid. Tapping the title scrolls back up.
 */
@Composable
fun StatusListScreen(
    viewModel: MainViewModel,
    status: String,
    isManga: Boolean,
    showStatusColors: Boolean,
    preferEnglishTitles: Boolean,
    onBack: () -> Unit,
    onAnimeClick: (AnimeMedia) -> Unit,
    onPlayClick: (AnimeMedia) -> Unit,
    onInfoClick: (AnimeMedia) -> Unit,
    onStatusClick: (AnimeMedia) -> Unit,
    onMangaClick: (MangaMedia) -> Unit,
    onMangaInfoClick: (MangaMedia) -> Unit,
    onMangaContinueReadingClick: (MangaMedia) -> Unit,
    onMangaStatusClick: (MangaMedia) -> Unit,
) {
    val animeLists by viewModel.animeLists.collectAsState()
    val mangaLists by viewModel.mangaLists.collectAsState()
    // A status with no entry in the map gives an empty list, so the grid is empty and the header
    // count shows 0.
    val anime = animeLists[status].orEmpty()
    val manga = mangaLists[status].orEmpty()
    val gridState = rememberLazyGridState()
    val scope = rememberCoroutineScope()
    // derivedStateOf makes readers of isScrolling update only when the boolean flips, not on every
    // scroll frame.
    val isScrolling = remember { derivedStateOf { gridState.isScrollInProgress } }
    val entrance = remember { Animatable(0f) }
    // Keyed on Unit, so the 700 ms entrance plays once each time the screen enters composition; a
    // new status passed while the screen stays composed does not replay it.
    LaunchedEffect(Unit) { entrance.animateTo(1f, tween(700)) }
    // Converted once to pixels for graphicsLayer use; at density 2.75, 60 dp is 165 px.
    val translationYOffset = with(LocalDensity.current) { 60.dp.toPx() }
    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            // Only the manga title gets the " Manga" suffix. Tapping the title starts scrollToTop
            // in a coroutine from the remembered scope.
            Text(
                if (isManga) mangaListTitle(status) + " Manga" else animeListTitle(status),
                Modifier.weight(1f).clickable { scope.launch { scrollToTop(gridState) } },
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
            )
            // Counts whichever list is shown, matching the number of grid items.
            Text((if (isManga) manga.size else anime.size).toString(), Modifier.padding(end = 12.dp))
        }
        // Adaptive columns fit as many 110 dp cells as the width allows; a 360 dp screen minus 24
        // dp padding leaves 336 dp, so three columns.
        LazyVerticalGrid(GridCells.Adaptive(110.dp), Modifier.fillMaxSize(), gridState, PaddingValues(12.dp)) {
            if (isManga) {
                // Built inside the grid content, which reads entrance.value, so every entrance
                // frame produces a new content object with the current progress.
                val content = MangaGridItemContent(
                    manga, entrance.value, translationYOffset, gridState, isScrolling, status, showStatusColors,
                    onMangaClick, onMangaInfoClick, onMangaContinueReadingClick, onMangaStatusClick,
                )
                // Keys come from item.id, so ids must be unique within the list, as lazy grids
                // reject duplicate keys; each item spans one cell.
                items(
                    manga.size,
                    key = MangaGridItemKey({ _, item -> item.id }, manga),
                    span = MangaGridItemSpan({ _, _, _ -> GridItemSpan(1) }, manga),
                    contentType = MangaGridItemContentType(manga),
                ) { index -> content(this, index) }
            } else {
                // The adapters drop the card bounds, so this screen's callers receive only the
                // media.
                val content = AnimeGridItemContent(
                    anime, entrance.value, translationYOffset, gridState, isScrolling, status, showStatusColors,
                    preferEnglishTitles, { media, _ -> onAnimeClick(media) }, onPlayClick, { media, _ -> onInfoClick(media) },
                    onStatusClick,
                )
                items(
                    anime.size,
                    key = AnimeGridItemKey({ _, item -> item.id }, anime),
                    span = AnimeGridItemSpan({ _, _ -> GridItemSpan(1) }, anime),
                    contentType = AnimeGridItemContentType(anime),
                ) { index -> content(this, index) }
            }
        }
    }
}

/**
 * A grid card of a status list: cover, progress, and the play, info and status buttons.
 */
@Composable
fun StatusListAnimeCard(
    media: AnimeMedia,
    listType: String,
    showStatusColors: Boolean,
    preferEnglishTitles: Boolean,
    onClick: (HomeAnimeCardBounds) -> Unit,
    onPlayClick: () -> Unit,
    onInfoClick: (HomeAnimeCardBounds) -> Unit,
    onStatusClick: () -> Unit,
) {
    // Remembered per media.id and updated in place on each layout pass, so moving the card never
    // triggers recomposition.
    val bounds = remember(media.id) { RectF() }
    // Copies the rect at click time, so the receiver keeps a snapshot that later layout passes
    // will not alter.
    val cardBounds = { HomeAnimeCardBounds(media.id, media.cover, RectF(bounds)) }
    // The caller's modifier is outermost in StatusListCard, so the recorded root bounds include
    // the card's 4 dp padding.
    StatusListCard(
        media.cover, media.displayTitle(preferEnglishTitles), media.progressText(), listType, showStatusColors, { onClick(cardBounds()) },
        Modifier.onGloballyPositioned { bounds.set(it.boundsInRoot().toAndroidRectF()) },
    ) {
        IconButton(onClick = onPlayClick) { Icon(Icons.Filled.PlayArrow, "Play") }
        // Info is the only button that passes card bounds; play and status pass nothing.
        IconButton(onClick = { onInfoClick(cardBounds()) }) { Icon(Icons.Outlined.Info, "Info") }
        IconButton(onClick = onStatusClick) { Icon(Icons.Filled.Edit, "Status") }
    }
}

@Composable
fun StatusListMangaCard(
    media: MangaMedia,
    listType: String,
    showStatusColors: Boolean,
    onClick: () -> Unit,
    onInfoClick: () -> Unit,
    onContinueReadingClick: () -> Unit,
    onStatusClick: () -> Unit,
) {
    // A chapter total of zero or less shows as "?", so 12 read of an unknown total reads "12 / ?"
    // and 12 of 24 reads "12 / 24".
    StatusListCard(media.coverImage, media.title, "${media.progress} / ${media.totalChapters.takeIf { it > 0 } ?: "?"}", listType, showStatusColors, onClick) {
        IconButton(onClick = onContinueReadingClick) { Icon(Icons.AutoMirrored.Filled.MenuBook, "Continue reading") }
        IconButton(onClick = onInfoClick) { Icon(Icons.Outlined.Info, "Info") }
        IconButton(onClick = onStatusClick) { Icon(Icons.Filled.Edit, "Status") }
    }
}

/**
 * Shared card layout: cropped cover with a progress badge, a title of at most two lines, then the
 * caller's buttons in a row.
 */
@Composable
private fun StatusListCard(
    cover: String,
    title: String,
    progress: String,
    listType: String,
    showStatusColors: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    buttons: @Composable () -> Unit,
) {
    // Padding comes before clip and clickable, so the rounded clip and the tap area exclude the 4
    // dp outer gap.
    Column(modifier.padding(4.dp).clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)) {
        // Height is width divided by 0.7, so a 110 dp cover is about 157 dp tall.
        Box(Modifier.fillMaxWidth().aspectRatio(0.7f)) {
            AsyncImage(cover, title, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            // Outer padding offsets the badge from the corner; the inner horizontal padding sits
            // inside its background. With status colours on, the background comes from
            // HomeStatusColors for listType, else translucent black.
            Text(
                progress,
                Modifier.align(Alignment.BottomStart).padding(6.dp)
                    .background(if (showStatusColors) HomeStatusColors.getColor(listType) else Color.Black.copy(alpha = 0.6f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 6.dp),
                color = Color.White,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Text(title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.labelMedium)
        // Wrapping in a Row lays out the callers' plain composable buttons side by side.
        Row { buttons() }
    }
}
