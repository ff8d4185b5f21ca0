/*
 * Shows the Explore tab as an anime view or a manga view, with chips flipping a remembered flag;
 * only the chosen view is composed. The anime view loads the explore categories from the view
 * model when it enters composition. While the category map is empty it shows a retry button;
 * otherwise it shows a lazy column with the carousel on top, fed by the first category, and one
 * horizontal row per category under it. "See All" replaces the whole anime view with that
 * category's full list until its back action clears the category. A manga read without an
 * extension raises a dialog whose confirm button leads to settings.
 */
package com.lanvilix.tensei.ui.screens.explore

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.data.models.LocalAnimeEntry
import com.lanvilix.tensei.data.models.MangaExploreMedia
import com.lanvilix.tensei.loadExploreData
import com.lanvilix.tensei.loadMangaExplore
import com.lanvilix.tensei.ui.components.ExploreAnimeHorizontalList
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The Explore tab, for anime or manga: a carousel of the trending anime, then one row per explore category. "See
 * All" opens the category's list; a card, its play or bookmark button opens the anime. The manga side has its own
 * carousel ("Read Now" and info) and rows; reading needs a default manga extension.
 */
@Composable
fun ExploreScreen(
    viewModel: MainViewModel,
    isOled: Boolean,
    showStatusColors: Boolean,
    showAnimeCardButtons: Boolean,
    preferEnglishTitles: Boolean,
    isLoggedIn: Boolean,
    onAnimeClick: (ExploreAnime) -> Unit,
    showMangaCardButtons: Boolean = true,
    showMangaStatusColors: Boolean = true,
    hasMangaExtension: Boolean = false,
    onMangaClick: (MangaExploreMedia) -> Unit = {},
    onMangaRead: (MangaExploreMedia) -> Unit = onMangaClick,
    onOpenSettings: () -> Unit = {},
) {
    val showManga = remember { mutableStateOf(false) }
    // Set by the manga read callback when there is no extension; drives the dialog below.
    val noExtension = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize()) {
        ExploreModeChips(showManga)
        if (showManga.value) {
            // With an extension this reads; without one it only raises the dialog. onMangaRead
            // defaults to onMangaClick, so without a separate handler reading behaves like a card
            // tap.
            val read = { manga: MangaExploreMedia -> if (hasMangaExtension) onMangaRead(manga) else noExtension.value = true }
            MangaExplore(viewModel, preferEnglishTitles, showMangaCardButtons, showMangaStatusColors, onMangaClick, read)
        } else {
            // Only one view is composed at a time, so switching drops the other view's remembered
            // state, such as its open "See All" category.
            AnimeExplore(viewModel, isOled, showStatusColors, showAnimeCardButtons, preferEnglishTitles, isLoggedIn, onAnimeClick)
        }
    }
    // Drawn after the Column, over either view; both buttons clear the flag, and the confirm
    // button also calls onOpenSettings.
    if (noExtension.value) {
        AlertDialog(
            onDismissRequest = { noExtension.value = false },
            title = ExploreScreenSlots.noExtensionTitle,
            text = ExploreScreenSlots.noExtensionText,
            confirmButton = {
                TextButton(onClick = { noExtension.value = false; onOpenSettings() }, content = ExploreScreenSlots.goToSettingsLabel)
            },
            dismissButton = { TextButton(onClick = { noExtension.value = false }, content = ExploreScreenSlots.closeLabel) },
        )
    }
}

@Composable
private fun AnimeExplore(
    viewModel: MainViewModel,
    isOled: Boolean,
    showStatusColors: Boolean,
    showAnimeCardButtons: Boolean,
    preferEnglishTitles: Boolean,
    isLoggedIn: Boolean,
    onAnimeClick: (ExploreAnime) -> Unit,
) {
    val exploreAnime by viewModel.exploreAnime.collectAsState()
    val localAnimeStatus by viewModel.localAnimeStatus.collectAsState()
    // Recomputed only when localAnimeStatus changes; keeps each key but only its entry's status.
    val animeStatusMap = remember(localAnimeStatus) { localAnimeStatus.mapValues { it.value.status } }
    // Non-null while one category's full list replaces the view.
    val seeAllCategory = remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so it runs each time this view enters composition, including after a switch
    // back from manga.
    LaunchedEffect(Unit) { loadExploreData(viewModel) }

    val category = seeAllCategory.value
    if (category != null) {
        // The list is read again from exploreAnime on each recomposition; a category that has left
        // the map shows an empty list.
        ExploreCategoryListScreen(
            title = category,
            animeList = exploreAnime[category].orEmpty(),
            animeStatusMap = animeStatusMap,
            showStatusColors = showStatusColors,
            preferEnglishTitles = preferEnglishTitles,
            onAnimeClick = { anime, _ -> onAnimeClick(anime) },
            onBookmarkClick = onAnimeClick,
            onBack = { seeAllCategory.value = null },
        )
        return
    }
    // An empty map stands for both "still loading" and "nothing loaded", so the retry button shows
    // in both cases and simply calls loadExploreData again.
    if (exploreAnime.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            OutlinedButton(onClick = { loadExploreData(viewModel) }, content = ExploreScreenSlots.retryLabel)
        }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item(key = "featured") {
            // first() cannot fail here because the empty map returned above; the carousel takes up
            // to FEATURED_COUNT anime from the first category in the map's iteration order.
            FeaturedCarousel(exploreAnime.values.first().take(FEATURED_COUNT), preferEnglishTitles, onAnimeClick)
        }
        // Map keys are unique, so category names work as lazy item keys. A row's planning action
        // stores a "PLANNING" entry with progress 0 and the anime's episode count.
        items(exploreAnime.entries.toList(), key = { it.key }) { (name, list) ->
            ExploreAnimeHorizontalList(
                title = name,
                animeList = list,
                viewModel = viewModel,
                animeStatusMap = animeStatusMap,
                localAnimeStatus = localAnimeStatus,
                showStatusColors = showStatusColors,
                showAnimeCardButtons = showAnimeCardButtons,
                preferEnglishTitles = preferEnglishTitles,
                isLoggedIn = isLoggedIn,
                isOled = isOled,
                onAnimeClick = { anime, _ -> onAnimeClick(anime) },
                onBookmarkClick = onAnimeClick,
                onPlayClick = onAnimeClick,
                onAddToLocalPlanning = { anime ->
                    viewModel.setLocalAnimeStatus(anime.id, LocalAnimeEntry(anime.id, "PLANNING", 0, anime.episodes))
                },
                onRemoveFromLocalStatus = { anime -> viewModel.setLocalAnimeStatus(anime.id, null) },
                onSeeAll = { seeAllCategory.value = name },
            )
        }
    }
}

internal const val FEATURED_COUNT = 6
internal const val AUTO_SCROLL_MILLIS = 5000L

/**
 * The featured anime, one page each, moving on by itself every few seconds and wrapping around.
 */
@Composable
private fun FeaturedCarousel(featured: List<ExploreAnime>, preferEnglishTitles: Boolean, onAnimeClick: (ExploreAnime) -> Unit) {
    if (featured.isEmpty()) return
    // Simulates an endless pager: with 6 featured anime there are 6000 pages and it starts at page
    // 600 (600 % 6 = 0, the first anime), leaving about 100 cycles to swipe back.
    val pagerState = rememberPagerState(initialPage = featured.size * 100) { featured.size * 1000 }
    val scope = rememberCoroutineScope()
    val autoScrollJob = remember { mutableStateOf<Job?>(null) }
    // Keyed on pagerState; the loop runs in the composition's coroutine scope, and its job is
    // stored and passed to AutoScrollDisposable, which is this effect's dispose result.
    DisposableEffect(pagerState) {
        autoScrollJob.value = scope.launch {
            // The loop never ends by itself; it stops only when its coroutine is cancelled, which
            // delay honours.
            while (true) {
                delay(AUTO_SCROLL_MILLIS)
                // Runs every AUTO_SCROLL_MILLIS (5 s) whether or not the user has just swiped.
                autoScrollToNextPage(pagerState)
            }
        }
        AutoScrollDisposable(autoScrollJob)
    }
    // page % featured.size maps each virtual page back to a real anime.
    HorizontalPager(state = pagerState, contentPadding = PaddingValues(horizontal = 16.dp), pageSpacing = 12.dp) { page ->
        FeaturedPage(featured[page % featured.size], preferEnglishTitles, onAnimeClick)
    }
}

@Composable
private fun FeaturedPage(anime: ExploreAnime, preferEnglishTitles: Boolean, onAnimeClick: (ExploreAnime) -> Unit) {
    // The English title is used only when it is preferred and not blank; otherwise the card uses
    // anime.title.
    val title = if (preferEnglishTitles && !anime.titleEnglish.isNullOrBlank()) anime.titleEnglish else anime.title
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(220.dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable { onAnimeClick(anime) },
    ) {
        // The banner is used when present, otherwise the cover, cropped to fill the card.
        AsyncImage(model = anime.banner ?: anime.cover, contentDescription = title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        // A gradient from transparent to 85% black keeps the white text readable over any image.
        Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f)))))
        // Capped at 80% of the width, which leaves the bottom-right corner for the info button.
        Column(Modifier.align(Alignment.BottomStart).padding(16.dp).fillMaxWidth(0.8f)) {
            Text(title, color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // Shows up to three genres; with none the line is empty.
            Text(anime.genres.take(3).joinToString(" • "), color = Color.White.copy(alpha = 0.8f), style = MaterialTheme.typography.bodySmall, maxLines = 1)
        }
        // The info button calls the same onAnimeClick as the whole card; its own clickable takes
        // taps in that corner.
        Box(Modifier.align(Alignment.BottomEnd).padding(16.dp).clickable { onAnimeClick(anime) }) {
            ExploreScreenSlots.featuredInfoButton()
        }
    }
}
