/*
 * Builds the home page's horizontal rows: a general anime row with an entrance animation, and a
 * continue-watching row. Both rows hand per-item drawing to item-content objects. Each LazyRow
 * takes its keys and content types from helper objects built over the same list, so keys follow
 * item ids. The general row eases a 0-to-1 entrance value with a cubic curve and passes it,
 * together with pixel offsets and the scroll state, to its item content. Its click lambdas go
 * through handler objects given the view model, the anime and the caller's callback, and the card
 * bounds are passed along.
 */
package com.lanvilix.tensei.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.TmdbEpisode as Episode

/**
 * One home row of anime of the list [listType]: the cards fly in once, then tilt as the row scrolls. A click
 * keeps the card's bounds in the view model before [onAnimeClick] or [onInfoClick] runs.
 */
@Composable
fun HomeAnimeHorizontalList(
    items: List<AnimeMedia>,
    viewModel: MainViewModel,
    listType: String,
    showStatusColors: Boolean,
    preferEnglishTitles: Boolean,
    disableMaterialColors: Boolean,
    onAnimeClick: (AnimeMedia, HomeAnimeCardBounds?) -> Unit,
    onInfoClick: (AnimeMedia, HomeAnimeCardBounds?) -> Unit,
) {
    val listState = rememberLazyListState()
    // derivedStateOf makes readers of isScrolling recompose only when scrolling starts or stops,
    // not on every change of scroll offset.
    val isScrolling = remember { derivedStateOf { listState.isScrollInProgress } }
    val entrance = remember { Animatable(0f) }
    // Keyed on Unit, the 600 ms entrance runs once when the row enters composition and does not
    // replay on later recompositions.
    LaunchedEffect(Unit) { entrance.animateTo(1f, tween(600)) }
    val density = LocalDensity.current
    val progress = entrance.value
    // Cubic ease-out of the entrance progress: 0.5 gives 1 − 0.5³ = 0.875, so most of the motion
    // happens early.
    val eased = 1f - (1f - progress) * (1f - progress) * (1f - progress)
    // Two pixel values are passed: 40dp converted by the density, and 12 times the density scale,
    // which equals 12dp in pixels. The playback maps are empty and the progress-bar flag is false.
    val itemContent = HomeAnimeHorizontalItem(
        items, eased, with(density) { 40.dp.toPx() }, 12f * density.density,
        viewModel, listState, isScrolling, listType, showStatusColors, preferEnglishTitles, emptyMap(), emptyMap(),
        disableMaterialColors, false,
        { anime, bounds -> HomeAnimeClickHandler(viewModel, anime, onAnimeClick)(bounds) },
        { anime, bounds -> HomeAnimeInfoClickHandler(viewModel, anime, onInfoClick)(bounds) },
    )
    LazyRow(
        state = listState,
        contentPadding = PaddingValues(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Keys are item ids, so an anime keeps its slot state when the row is reordered. Duplicate
        // ids in one row would throw, because LazyRow keys must be unique.
        items(
            items.size,
            key = HomeAnimeHorizontalItemKey({ _, item -> item.id }, items),
            contentType = HomeAnimeHorizontalItemContentType(items),
        ) { index -> itemContent(this, index) }
    }
}

/**
 * The continue-watching row: the anime being watched; a card plays its next episode.
 */
@Composable
fun ContinueWatchingRow(
    items: List<AnimeMedia>,
    tmdbEpisodeCache: Map<Int, Episode?>,
    preferEnglishTitles: Boolean,
    disableMaterialColors: Boolean,
    onPlayClick: (AnimeMedia, Int) -> Unit,
) {
    // Empty maps and an empty string fill some of the item content's arguments; the episode cache
    // and the play callback are passed as given.
    val itemContent = ContinueWatchingRowItem(
        items, emptyMap(), emptyMap(), tmdbEpisodeCache, preferEnglishTitles, disableMaterialColors, "", onPlayClick,
    )
    LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // This row is also keyed by anime id, so the same uniqueness rule applies.
        items(
            items.size,
            key = ContinueWatchingRowKey({ _, item -> item.id }, items),
            contentType = ContinueWatchingRowContentType(items),
        ) { index -> itemContent(this, index) }
    }
}
