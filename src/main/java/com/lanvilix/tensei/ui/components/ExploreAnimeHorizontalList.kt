/*
 * Builds one explore category: a header with the title and "See All", then a LazyRow of that
 * category's anime. Each item is drawn by an ExploreAnimeItemContent that is built anew on every
 * recomposition. It gets the eased entry progress, the row's scroll state, the status maps and the
 * callbacks. Items are keyed by anime id, so Compose keeps each card's state when the list
 * changes.
 */
package com.lanvilix.tensei.ui.components

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.data.models.LocalAnimeEntry

/**
 * One explore category: its name with "See All", then its anime in a row of cards that fly in once and tilt
 * while the row scrolls.
 */
@Composable
fun ExploreAnimeHorizontalList(
    title: String,
    animeList: List<ExploreAnime>,
    viewModel: MainViewModel,
    animeStatusMap: Map<Int, String>,
    localAnimeStatus: Map<Int, LocalAnimeEntry?>,
    showStatusColors: Boolean,
    showAnimeCardButtons: Boolean,
    preferEnglishTitles: Boolean,
    isLoggedIn: Boolean,
    isOled: Boolean,
    onAnimeClick: (ExploreAnime, Any?) -> Unit,
    onBookmarkClick: (ExploreAnime) -> Unit,
    onPlayClick: (ExploreAnime) -> Unit,
    onAddToLocalPlanning: (ExploreAnime) -> Unit,
    onRemoveFromLocalStatus: (ExploreAnime) -> Unit,
    onSeeAll: () -> Unit,
) {
    val listState = rememberLazyListState()
    // derivedStateOf makes readers recompose only when scrolling starts or stops, not on every
    // scrolled frame.
    val isScrollingState = remember { derivedStateOf { listState.isScrollInProgress } }
    val entry = remember { Animatable(0f) }
    // Runs 0 to 1 over 700 ms once this composable enters composition; keyed on Unit, it is not
    // restarted when the list or other arguments change.
    LaunchedEffect(Unit) { entry.animateTo(1f, tween(durationMillis = 700)) }
    val density = LocalDensity.current
    // entry.value is read here, so this is rebuilt on every animation frame. The 40 dp offset and
    // the 12-per-density camera distance are in pixels: at density 2.75 they come to 110 and 33.
    val itemContent = ExploreAnimeItemContent(
        items = animeList,
        easedProgress = FastOutSlowInEasing.transform(entry.value),
        translationYOffset = with(density) { 40.dp.toPx() },
        localAnimeStatus = localAnimeStatus,
        onAddToLocalPlanning = onAddToLocalPlanning,
        onRemoveFromLocalStatus = onRemoveFromLocalStatus,
        cameraDistancePx = 12f * density.density,
        viewModel = viewModel,
        listState = listState,
        isScrollingState = isScrollingState,
        animeStatusMap = animeStatusMap,
        showStatusColors = showStatusColors,
        showAnimeCardButtons = showAnimeCardButtons,
        preferEnglishTitles = preferEnglishTitles,
        onAnimeClick = onAnimeClick,
        onBookmarkClick = onBookmarkClick,
        onPlayClick = onPlayClick,
        isLoggedIn = isLoggedIn,
        isOled = isOled,
    )
    Column(Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            // The header's title and "See All" sit at opposite ends of the row.
            TextButton(onClick = onSeeAll) { Text("See All") }
        }
        LazyRow(
            state = listState,
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The key ignores the index and uses the anime's id, so every id in animeList must be
            // unique, or LazyRow throws.
            items(
                count = animeList.size,
                key = ExploreAnimeIndexedKey({ _, anime -> anime.id }, animeList),
                contentType = ExploreAnimeIndexedContentType(animeList),
            ) { index -> itemContent(this, index) }
        }
    }
}
