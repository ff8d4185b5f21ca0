/*
 * Shows one explore category as a full grid of anime or manga cards, with search, sort and a
 * scroll-to-top button. The screen keeps the query and sort in state. It reruns
 * filterAndSortCategory or filterAndSortMangaCategory only when one of them, or the input list,
 * changes. A non-null mangaList switches the grid to manga cards. An entrance Animatable runs once
 * from 0 to 1, and rememberCategoryCardTransform turns that progress into a staggered fade, rise
 * and scale per card. Anime cards report which action was tapped as an Int constant.
 */
package com.lanvilix.tensei.ui.screens.explore

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.data.models.MangaExploreMedia
import com.lanvilix.tensei.ui.theme.statusColors
import kotlinx.coroutines.launch
import kotlin.math.min

/** How the "See All" list can be ordered; DEFAULT keeps the category's own order. */
enum class CategorySort(val label: String) {
    /**
     * Each label is the text of its FilterChip in the sort row.
     */
    DEFAULT("Default"),
    TITLE("Title"),
    SCORE("Score"),
    YEAR("Year"),
}

/** The anime whose title (either language) contains [query], ordered by [sort]; best score and newest first. */
fun filterAndSortCategory(anime: List<ExploreAnime>, query: String, sort: CategorySort): List<ExploreAnime> {
    // A blank query keeps everything. Otherwise the trimmed query is matched case-insensitively
    // against both titles, so " naruto" matches "Naruto Shippuden". A null English title counts as
    // no match.
    val found = anime.filter { query.isBlank() || it.title.contains(query.trim(), true) || it.titleEnglish?.contains(query.trim(), true) == true }
    return when (sort) {
        CategorySort.DEFAULT -> found
        // Lowercased so that case does not split the order. sortedBy is stable, so ties keep the
        // category order.
        CategorySort.TITLE -> found.sortedBy { it.title.lowercase() }
        // Missing scores sort as -1, below any non-negative score, so unscored entries go last:
        // 85, null, 70 becomes 85, 70, null.
        CategorySort.SCORE -> found.sortedByDescending { it.averageScore ?: -1 }
        // Unknown years likewise go after every known one.
        CategorySort.YEAR -> found.sortedByDescending { it.year ?: -1 }
    }
}

/** The manga whose title (either language) contains [query], ordered by [sort]; a manga has no year to sort by. */
fun filterAndSortMangaCategory(manga: List<MangaExploreMedia>, query: String, sort: CategorySort): List<MangaExploreMedia> {
    // Only non-null titles are tried, so a manga with neither title never matches a non-blank
    // query.
    val found = manga.filter { query.isBlank() || listOfNotNull(it.title.romaji, it.title.english).any { title -> title.contains(query.trim(), true) } }
    return when (sort) {
        // Sorts by romaji, then English, then the empty string when both are null, which puts such
        // entries first.
        CategorySort.TITLE -> found.sortedBy { (it.title.romaji ?: it.title.english).orEmpty().lowercase() }
        // Unscored manga go last, as for anime. DEFAULT and YEAR fall to the else branch and keep
        // the input order.
        CategorySort.SCORE -> found.sortedByDescending { it.averageScore ?: -1 }
        else -> found
    }
}

/** Card actions reported with onClick: the card itself or its info button, and its open button. */
const val CATEGORY_CARD_INFO = 0
const val CATEGORY_CARD_OPEN = 1

/**
 * An explore category in full: a grid with a search box and sort menu above it and a button back to the top. A
 * manga category passes [mangaList] (its cards open with [onMangaClick]) in place of the anime.
 */
@Composable
fun ExploreCategoryListScreen(
    title: String,
    animeList: List<ExploreAnime>,
    animeStatusMap: Map<Int, String>,
    showStatusColors: Boolean,
    preferEnglishTitles: Boolean,
    onAnimeClick: (ExploreAnime, Int) -> Unit,
    onBookmarkClick: (ExploreAnime) -> Unit,
    onBack: () -> Unit,
    mangaList: List<MangaExploreMedia>? = null,
    onMangaClick: (MangaExploreMedia) -> Unit = {},
) {
    // Query, sort and the sort-row toggle use remember, not rememberSaveable, so they reset when
    // the screen leaves composition.
    val query = remember { mutableStateOf("") }
    val sort = remember { mutableStateOf(CategorySort.DEFAULT) }
    val showSortOptions = remember { mutableStateOf(false) }
    // Keyed on the list, query and sort, so typing or picking a sort filters once rather than on
    // every recomposition.
    val shown = remember(animeList, query.value, sort.value) { filterAndSortCategory(animeList, query.value, sort.value) }
    // Null whenever mangaList is null. The grid below uses that null to choose anime cards.
    val shownManga = remember(mangaList, query.value, sort.value) { mangaList?.let { filterAndSortMangaCategory(it, query.value, sort.value) } }
    val gridState = rememberLazyGridState()
    // Kept as a State so that only code reading .value recomposes when scrolling starts or stops.
    // The manga path receives the State itself, while the anime path reads its value inside the
    // grid content.
    val isScrolling = remember { derivedStateOf { gridState.isScrollInProgress } }
    // derivedStateOf recomposes only when the first visible index crosses 0, not on every scroll
    // frame.
    val showScrollToTop by remember { derivedStateOf { gridState.firstVisibleItemIndex > 0 } }
    val scope = rememberCoroutineScope()
    val entrance = remember { Animatable(0f) }
    // Runs once per entry into composition. The 800ms sweep from 0 to 1 drives every card's
    // staggered reveal.
    LaunchedEffect(Unit) { entrance.animateTo(1f, tween(durationMillis = 800)) }
    // Starting distance of the rise: 60dp in pixels, which is 165px at density 2.75.
    val translationYOffset = with(LocalDensity.current) { 60.dp.toPx() }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onClick = onBack, content = ExploreCategoryListScreenSlots.backIcon)
                Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                // Only toggles whether the chip row is shown; the chosen sort stays as it is.
                IconButton(onClick = { showSortOptions.value = !showSortOptions.value }, content = ExploreCategoryListScreenSlots.sortIcon)
            }
            if (showSortOptions.value) {
                Row(Modifier.padding(horizontal = 16.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Drops the YEAR chip in a manga category. A tap replaces the sort, so exactly
                    // one chip is selected.
                    CategorySort.entries.filter { mangaList == null || it != CategorySort.YEAR }.forEach { option ->
                        FilterChip(selected = option == sort.value, onClick = { sort.value = option }, label = { Text(option.label) })
                    }
                }
            }
            OutlinedTextField(
                value = query.value,
                onValueChange = { query.value = it },
                placeholder = ExploreCategoryListScreenSlots.searchPlaceholder,
                trailingIcon = if (query.value.isEmpty()) null else {
                    { IconButton(onClick = { query.value = "" }, content = ExploreCategoryListScreenSlots.clearSearchIcon) }
                },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
            )
            // Fits as many cells of at least 110dp as the width allows. At 400dp wide, the 32dp of
            // padding leaves 368dp, which holds three columns with 12dp gaps (354dp), while four
            // would need 476dp.
            LazyVerticalGrid(
                columns = GridCells.Adaptive(minSize = 110.dp),
                state = gridState,
                contentPadding = PaddingValues(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                // A non-null shownManga means a manga category. Otherwise the anime list fills the
                // grid, keyed by id so each item follows its entry when filtering or sorting moves
                // it.
                if (shownManga != null) {
                    // Built once per grid content pass and shared by every manga slot, with the
                    // entrance value read at this point.
                    val itemContent = ItemContent(shownManga, gridState, entrance.value, translationYOffset, isScrolling, preferEnglishTitles, onMangaClick)
                    // Manga use the count-based overload with lookup objects: the key is the manga
                    // id and every cell spans one column.
                    items(
                        count = shownManga.size,
                        key = ItemKeyLookup({ _, manga -> manga.id }, shownManga),
                        span = ItemSpanLookup({ _, _, _ -> GridItemSpan(1) }, shownManga),
                        contentType = ItemContentTypeLookup(shownManga),
                    ) { index -> itemContent(this, index) }
                } else items(shown.size, key = { shown[it].id }) { index ->
                    ExploreCategoryListItemContent(
                        anime = shown[index],
                        index = index,
                        gridState = gridState,
                        cinematicProgress = entrance.value,
                        translationYOffset = translationYOffset,
                        isScrolling = isScrolling.value,
                        animeStatusMap = animeStatusMap,
                        showStatusColors = showStatusColors,
                        preferEnglishTitles = preferEnglishTitles,
                        onAnimeClick = onAnimeClick,
                        onBookmarkClick = onBookmarkClick,
                    )
                }
            }
        }
        // Appears once the first visible item is past index 0. The scroll is launched in the
        // remembered scope because it suspends.
        if (showScrollToTop) {
            FloatingActionButton(
                onClick = { scope.launch { scrollToTop(gridState) } },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            ) { Icon(Icons.Filled.KeyboardArrowUp, contentDescription = "Scroll to top") }
        }
    }
}

/**
 * The grid cards' entrance, each a little after the one before (at most 15 steps), and a slight shrink while the
 * grid scrolls. The grid state is not read here: reading its layout in composition would recompose every card on
 * every layout pass.
 */
@Composable
fun rememberCategoryCardTransform(
    index: Int,
    gridState: LazyGridState,
    isScrolling: Boolean,
    cinematicProgress: Float,
    translationYOffset: Float,
): Modifier {
    // Each card starts 0.04 of the entrance later than the one before. The delay is capped at card
    // 15 (0.6), so later cards wait no longer.
    val delay = min(index, 15) * 0.04f
    // Rescales what is left of the sweep to 0..1, then eases it. For card 5, with delay 0.2 and
    // entrance 0.6, this gives (0.6 - 0.2) / 0.8 = 0.5 before easing. Clamping keeps a card hidden
    // before its turn and at 1 afterwards, and 1 - delay is at least 0.4, so it is never zero.
    val progress = FastOutSlowInEasing.transform(((cinematicProgress - delay) / (1f - delay)).coerceIn(0f, 1f))
    // Cards grow from 60% to full size and sit at 97% of that during a scroll, which is 0.97 when
    // fully shown.
    val scale = (0.6f + 0.4f * progress) * if (isScrolling) 0.97f else 1f
    // Values are computed in composition and only assigned here. translationY falls from the full
    // offset to 0, and alpha follows progress directly.
    return Modifier.graphicsLayer {
        scaleX = scale
        scaleY = scale
        alpha = progress
        translationY = translationYOffset * (1f - progress)
    }
}

/** A grid card: cover, list-status accent, score, bookmark, info and open buttons, and the title below. */
@Composable
fun ExploreCategoryAnimeCard(
    anime: ExploreAnime,
    watchingStatus: String?,
    showStatusColors: Boolean,
    preferEnglishTitles: Boolean,
    onClick: (Int) -> Unit,
    onBookmarkClick: () -> Unit,
) {
    // The English title is used only when preferred and non-blank; otherwise title is used.
    val title = if (preferEnglishTitles && !anime.titleEnglish.isNullOrBlank()) anime.titleEnglish else anime.title
    Column {
        Card(
            shape = RoundedCornerShape(8.dp),
            modifier = Modifier.fillMaxWidth().height(165.dp).clickable { onClick(CATEGORY_CARD_INFO) },
        ) {
            Box(Modifier.fillMaxSize()) {
                AsyncImage(model = anime.cover, contentDescription = title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                // The accent bar needs both the setting and a list status. A status missing from
                // statusColors draws a transparent bar.
                if (showStatusColors && watchingStatus != null) {
                    Box(Modifier.fillMaxWidth().height(4.dp).background(statusColors[watchingStatus] ?: Color.Transparent))
                }
                anime.averageScore?.let { score ->
                    Box(Modifier.align(Alignment.TopEnd).padding(4.dp).background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(4.dp))) {
                        ScoreLabel(score)()
                    }
                }
                Row(Modifier.align(Alignment.BottomEnd).padding(4.dp)) {
                    // BookmarkIcon is told whether the anime has any list status.
                    IconButton(onClick = onBookmarkClick) { BookmarkIcon(watchingStatus != null)() }
                    IconButton(onClick = { onClick(CATEGORY_CARD_INFO) }, content = ExploreCategoryListScreenSlots.infoIcon)
                    IconButton(onClick = { onClick(CATEGORY_CARD_OPEN) }, content = ExploreCategoryListScreenSlots.openIcon)
                }
            }
        }
        Text(
            text = title,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 6.dp),
        )
    }
}

/** A manga grid card: cover with the chapter count and score, and the title below. */
@Composable
fun ExploreCategoryMangaCard(manga: MangaExploreMedia, preferEnglishTitles: Boolean, onClick: () -> Unit) {
    // Order of choice: a preferred, non-blank English title, then romaji, then "Unknown". A blank
    // English title falls through to romaji.
    val title = (if (preferEnglishTitles) manga.title.english?.takeIf { it.isNotBlank() } else null) ?: manga.title.romaji ?: "Unknown"
    Column {
        Card(shape = RoundedCornerShape(8.dp), modifier = Modifier.fillMaxWidth().height(165.dp).clickable(onClick = onClick)) {
            Box(Modifier.fillMaxSize()) {
                // Prefers the extraLarge cover, then the large one. With neither, the model is
                // null.
                AsyncImage(
                    model = manga.coverImage?.extraLarge ?: manga.coverImage?.large,
                    contentDescription = title,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
                // Badges stack down the top-right corner 4dp apart, with the chapter count above
                // the score. Each badge appears only when its value is non-null.
                Column(Modifier.align(Alignment.TopEnd).padding(4.dp), horizontalAlignment = Alignment.End, verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    val badge = Modifier.background(Color.Black.copy(alpha = 0.6f), RoundedCornerShape(4.dp))
                    manga.chapters?.let { Box(badge) { ChapterLabel(it)() } }
                    manga.averageScore?.let { Box(badge) { ScoreLabel(it)() } }
                }
            }
        }
        Text(title, style = MaterialTheme.typography.labelMedium, maxLines = 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp))
    }
}
