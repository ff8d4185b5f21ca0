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
import androidx.compose.runtime.MutableState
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

/** Switches Explore between its anime and its manga side. */
@Composable
internal fun ExploreModeChips(showManga: MutableState<Boolean>) {
    Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(selected = !showManga.value, onClick = { showManga.value = false }, label = { Text("Anime") })
        FilterChip(selected = showManga.value, onClick = { showManga.value = true }, label = { Text("Manga") })
    }
}

/**
 * The manga side of Explore: the featured carousel, then one row per manga category, whose "See All" opens the
 * category's list; loaded from the cache first.
 */
@Composable
internal fun MangaExplore(
    viewModel: MainViewModel,
    preferEnglishTitles: Boolean,
    showMangaCardButtons: Boolean,
    showMangaStatusColors: Boolean,
    onMangaClick: (MangaExploreMedia) -> Unit,
    onReadClick: (MangaExploreMedia) -> Unit,
) {
    val mangaExplore by viewModel.mangaExplore.collectAsState()
    val mangaLists by viewModel.mangaLists.collectAsState()
    val mangaStatusMap: Map<Any, String> = remember(mangaLists) {
        mangaLists.flatMap { (status, list) -> list.map { it.id to status } }.toMap()
    }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val seeAllCategory = remember { mutableStateOf<String?>(null) }
    LaunchedEffect(Unit) { loadMangaExplore(viewModel) }
    val category = seeAllCategory.value
    if (category != null) {
        ExploreCategoryListScreen(
            title = category,
            animeList = emptyList(),
            animeStatusMap = emptyMap(),
            showStatusColors = showMangaStatusColors,
            preferEnglishTitles = preferEnglishTitles,
            onAnimeClick = { _, _ -> },
            onBookmarkClick = {},
            onBack = { seeAllCategory.value = null },
            mangaList = mangaExplore[category].orEmpty(),
            onMangaClick = onMangaClick,
        )
        return
    }
    if (mangaExplore.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            OutlinedButton(onClick = { scope.launch { loadMangaExplore(viewModel) } }, content = ExploreScreenSlots.retryLabel)
        }
        return
    }
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item(key = "featured") {
            MangaFeaturedCarousel(mangaExplore.values.first().take(FEATURED_COUNT), preferEnglishTitles, onMangaClick, onReadClick)
        }
        items(mangaExplore.entries.toList(), key = { it.key }) { (name, list) ->
            Column {
                Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    TextButton(onClick = { seeAllCategory.value = name }) { Text("See All") }
                }
                LazyRow(contentPadding = PaddingValues(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    items(
                        count = list.size,
                        key = MangaExploreHorizontalRowKey({ _, item -> (item as MangaExploreMedia).id }, list).let { key -> { index: Int -> key(index)!! } },
                        contentType = MangaExploreHorizontalRowContentType(list),
                    ) { index ->
                        MangaExploreHorizontalRowItem(
                            list, preferEnglishTitles, mangaStatusMap, showMangaStatusColors, onMangaClick, context,
                            showMangaCardButtons, onMangaClick, onReadClick,
                        )(this, index)
                    }
                }
            }
        }
    }
}

/** The featured manga, one page each, moving on by itself every few seconds and wrapping around. */
@Composable
private fun MangaFeaturedCarousel(
    featured: List<MangaExploreMedia>,
    preferEnglishTitles: Boolean,
    onMangaClick: (MangaExploreMedia) -> Unit,
    onReadClick: (MangaExploreMedia) -> Unit,
) {
    if (featured.isEmpty()) return
    val pagerState = rememberPagerState(initialPage = featured.size * 100) { featured.size * 1000 }
    val scope = rememberCoroutineScope()
    val autoScrollJob = remember { mutableStateOf<Job?>(null) }
    DisposableEffect(pagerState) {
        autoScrollJob.value = scope.launch {
            while (true) {
                delay(AUTO_SCROLL_MILLIS)
                scrollToNextPage(pagerState)
            }
        }
        MangaFeaturedCarouselDisposable(autoScrollJob)
    }
    HorizontalPager(state = pagerState, contentPadding = PaddingValues(horizontal = 16.dp), pageSpacing = 12.dp) { page ->
        val manga = featured[page % featured.size]
        val title = if (preferEnglishTitles && !manga.title.english.isNullOrBlank()) manga.title.english!! else manga.title.romaji ?: "Unknown"
        Box(Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(16.dp)).clickable(onClick = MangaClickAction(onMangaClick, manga))) {
            AsyncImage(model = manga.coverImage?.extraLarge ?: manga.coverImage?.large, contentDescription = title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
            Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f)))))
            Column(Modifier.align(Alignment.BottomStart).padding(16.dp).fillMaxWidth(0.7f)) {
                Text(title, color = Color.White, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Button(onClick = MangaReadClick(onReadClick, manga), modifier = Modifier.padding(top = 8.dp), content = ExploreScreenSlots.readNowLabel)
            }
            Box(Modifier.align(Alignment.BottomEnd).padding(16.dp).clickable(onClick = MangaClickAction(onMangaClick, manga))) {
                ExploreScreenSlots.featuredInfoButton()
            }
        }
    }
}
