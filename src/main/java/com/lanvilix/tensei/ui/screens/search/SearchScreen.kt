/*
 * Builds the search tab as one composable tree: the title field and tag chips change local state,
 * LaunchedEffects turn that state into MainViewModel.search calls, and the view model's result
 * flows come back through collectAsState to choose what the body shows. Query, type, browse index,
 * selected tags and dialog flags live in remembered state. The MutableState holders for the
 * selected and first anime are handed down into the grids so a tapped card can set them. When
 * selectedAnime is set and showDetailDialog is true, DetailedAnimeScreen is drawn over the screen,
 * and the tag picker edits selectedTags in place, which re-runs the search effect.
 */
package com.lanvilix.tensei.ui.screens.search

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.OverlayState
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.data.models.LocalAnimeEntry
import com.lanvilix.tensei.data.models.MangaExploreMedia
import com.lanvilix.tensei.data.models.MangaMedia
import com.lanvilix.tensei.data.models.MediaTag
import com.lanvilix.tensei.data.models.toAnimeMedia
import com.lanvilix.tensei.data.models.toDetailedAnimeData
import com.lanvilix.tensei.toExploreAnime
import com.lanvilix.tensei.ui.screens.details.DetailedAnimeScreen
import kotlinx.coroutines.launch

/**
 * Filter labels; the body compares searchType against the literal strings "Anime" and "Manga", so
 * renaming an entry here changes which branch runs.
 */
private val SEARCH_TYPES = listOf("All", "Anime", "Manga")
/**
 * The chip index doubles as the index into the five anime lists built in the browse branch, so
 * this order must match that list's order.
 */
private val BROWSE_LISTS = listOf("Popular", "Trending", "Seasonal", "Upcoming", "Top 100")

/**
 * Search: a title field, an All / Anime / Manga switch and a tag filter. With no title and no tag it browses the
 * given anime lists; otherwise it shows the matching anime and manga. An anime opens the detail dialog, a manga
 * goes to [onMangaClick].
 */
@Composable
fun SearchScreen(
    model: MainViewModel,
    isActive: Boolean,
    hideTopBar: Boolean,
    isSearchBarActive: Boolean,
    isOffline: Boolean,
    popularAnime: List<AnimeMedia>,
    trendingAnime: List<AnimeMedia>,
    seasonalAnime: List<AnimeMedia>,
    upcomingAnime: List<AnimeMedia>,
    top100Anime: List<AnimeMedia>,
    localAnimeStatus: Map<Int, LocalAnimeEntry>,
    wishlistIds: Set<Int>,
    onHasUpdateChange: (Boolean) -> Unit,
    onAddToWishlist: (AnimeMedia, String, Int?) -> Unit,
    onShowCharacter: (Int) -> Unit,
    onShowStaff: (Int) -> Unit,
    onShowAllCast: (Int, String) -> Unit,
    onShowAllStaff: (Int, String) -> Unit,
    onShowAllRelations: (Int, String) -> Unit,
    onShowAllRecommendations: (Int, String) -> Unit,
    onShowAddModal: () -> Unit,
    onMangaClick: (MangaExploreMedia) -> Unit,
    onMangaClickAsEntry: (MangaMedia) -> Unit,
) {
    val preferEnglishTitles by model.preferEnglishTitles.collectAsState()
    val tags by model.allTags.collectAsState()
    // Both result flows are collected whatever searchType is; the type filter is applied only when
    // choosing what to render.
    val animeResults by model.animeSearchResults.collectAsState()
    val mangaResults by model.mangaSearchResults.collectAsState()
    val isSearching by model.isSearching.collectAsState()
    val keyboardController = LocalSoftwareKeyboardController.current!!
    // query, searchType and browseList use rememberSaveable so they survive configuration changes,
    // while the tag selection and dialog flags below use plain remember.
    var query by rememberSaveable { mutableStateOf("") }
    var searchType by rememberSaveable { mutableStateOf(SEARCH_TYPES[0]) }
    var browseList by rememberSaveable { mutableIntStateOf(0) }
    // A snapshot list, so adds and removes from the tag picker recompose the chip label and the
    // grid directly.
    val selectedTags = remember { mutableStateListOf<String>() }
    var showTagPicker by remember { mutableStateOf(false) }
    // selectedAnime is what the detail dialog renders; firstAnime is a separate holder whose
    // change starts the details effect below.
    val selectedAnime = remember { mutableStateOf<ExploreAnime?>(null) }
    val firstAnime = remember { mutableStateOf<ExploreAnime?>(null) }
    val showDetailDialog = remember { mutableStateOf(false) }
    val focusRequester = remember { FocusRequester() }
    // Rebuilt only when localAnimeStatus changes. Each entry becomes progress over total: progress
    // 3 with 12 episodes gives "3/12", and a null total gives "3/?".
    val savedAnimeMap = remember(localAnimeStatus) {
        localAnimeStatus.mapValues { (_, entry) -> "${entry.progress}/${entry.totalEpisodes ?: "?"}" }
    }
    val mangaTrackMap = emptyMap<Int, String>()

    // Keyed on isActive, so it runs when the tab turns active or inactive. Data is loaded only
    // while active, and only when no tags are held yet or the device is offline. tags is read at
    // that moment and is not a key, so tags arriving later don't restart it.
    LaunchedEffect(isActive) {
        if (isActive && (tags.isEmpty() || isOffline)) model.loadSearchData()
    }
    // Focus is requested only when the search bar is active and the text field is in the tree;
    // with hideTopBar true the field is not composed and the requester would not be attached to
    // any node.
    LaunchedEffect(isSearchBarActive, hideTopBar) {
        if (isSearchBarActive && !hideTopBar) focusRequester.requestFocus()
    }
    // toList() passes a fresh copy as the key so tag changes compare by content. Any change of
    // query, tags or connectivity cancels the running effect and starts a new one, so each
    // keystroke calls model.search with the current text and the tag names. Offline, no search is
    // made.
    LaunchedEffect(query, selectedTags.toList(), isOffline) {
        if (!isOffline) model.search(query, selectedTags.toList())
    }
    // Restarts whenever firstAnime holds a new value; a null value does nothing.
    LaunchedEffect(firstAnime.value) {
        if (firstAnime.value != null) fetchFirstAnimeDetails(model, firstAnime, selectedAnime)
    }

    Column(Modifier.fillMaxSize()) {
        // With hideTopBar the field and chips are not composed at all, but the query and filters
        // keep their values.
        if (!hideTopBar) {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp).focusRequester(focusRequester),
                placeholder = { Text("Search anime and manga") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = {
                    if (query.isNotEmpty()) {
                        // Clearing the query while no tags are selected falls back to the browse
                        // view.
                        IconButton(onClick = { query = "" }) { Icon(Icons.Default.Close, contentDescription = "Clear search") }
                    }
                },
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(onSearch = { keyboardController.hide() }),
            )
            // The type chips act as a single choice. The tag chip only opens the picker and shows
            // the count, e.g. "Tags (2)" with two tags selected.
            ChipRow {
                SEARCH_TYPES.forEach { type ->
                    FilterChip(selected = searchType == type, onClick = { searchType = type }, label = { Text(type) })
                }
                FilterChip(
                    selected = selectedTags.isNotEmpty(),
                    onClick = { showTagPicker = true },
                    label = { Text(if (selectedTags.isEmpty()) "Tags" else "Tags (${selectedTags.size})") },
                )
            }
        }
        // The search type narrows the two result lists before the branch below, so the empty check
        // counts only what the chosen type shows: with "Anime" chosen and only manga found, both
        // lists are empty and "No results found" appears.
        val anime = if (searchType == "Manga") emptyList() else animeResults
        val manga = if (searchType == "Anime") emptyList() else mangaResults
        // Branches are tested in order. A blank query with no tags always browses, even offline or
        // while a search runs; the offline and loading states apply only once a query or tag
        // exists.
        when {
            query.isBlank() && selectedTags.isEmpty() -> {
                ChipRow {
                    BROWSE_LISTS.forEachIndexed { i, name ->
                        FilterChip(selected = browseList == i, onClick = { browseList = i }, label = { Text(name) })
                    }
                }
                // browseList indexes a list built in BROWSE_LISTS order, so index 2 picks
                // seasonalAnime for the "Seasonal" chip.
                val browse = listOf(popularAnime, trendingAnime, seasonalAnime, upcomingAnime, top100Anime)[browseList]
                // Converted once per list instance rather than on every recomposition.
                val items = remember(browse) { browse.map { it.toExploreAnime() } }
                AnimeGrid(items, savedAnimeMap, preferEnglishTitles, keyboardController, selectedAnime, firstAnime, showDetailDialog)
            }
            isOffline -> CenteredText("You are offline")
            isSearching -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            anime.isEmpty() && manga.isEmpty() -> CenteredText("No results found")
            searchType == "Anime" ->
                AnimeGrid(anime, savedAnimeMap, preferEnglishTitles, keyboardController, selectedAnime, firstAnime, showDetailDialog)
            // Manga-only results: each key is the manga's id, and every cell spans one column.
            searchType == "Manga" -> {
                val mangaItem = SearchMangaGridItem(manga, preferEnglishTitles, mangaTrackMap, onMangaClick)
                ResultGrid {
                    items(
                        count = manga.size,
                        key = GridItemKeyLookup({ (it as MangaExploreMedia).id }, manga),
                        span = GridItemSpanLookup({ _, _ -> GridItemSpan(1) }, manga),
                        contentType = GridItemTypeLookup(SearchGridDefaultContentType, manga),
                    ) { index -> with(mangaItem) { invoke(index) } }
                }
            }
            else -> {
                // Anime come first, then manga, each in the order the view model returned them.
                val items = anime.map { UnifiedSearchItem.Anime(it) } + manga.map { UnifiedSearchItem.Manga(it) }
                val itemContent = UnifiedSearchGridItem(
                    items, savedAnimeMap, preferEnglishTitles, keyboardController, mangaTrackMap, onMangaClick,
                    selectedAnime, firstAnime, showDetailDialog,
                )
                ResultGrid {
                    // Keys carry a type prefix so an anime and a manga with the same numeric id
                    // still get distinct keys, since the lazy grid needs unique keys.
                    items(
                        count = items.size,
                        key = UnifiedSearchGridKey({ item ->
                            when (item) {
                                is UnifiedSearchItem.Anime -> "anime-${item.item.id}"
                                is UnifiedSearchItem.Manga -> "manga-${item.item.id}"
                            }
                        }, items),
                        span = UnifiedSearchGridSpan({ _, _ -> GridItemSpan(1) }, items),
                        contentType = UnifiedSearchGridContentType(UnifiedSearchGridDefaultContentType, items),
                    ) { index -> itemContent(this, index) }
                }
            }
        }
    }

    // Read once into a local so the smart-cast non-null value stays fixed for the dialog and its
    // callbacks in this composition.
    val dialogAnime = selectedAnime.value
    if (showDetailDialog.value && dialogAnime != null) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // Registered only while the dialog is shown, so back closes the dialog before any outer
        // back handling runs.
        BackHandler { showDetailDialog.value = false }
        // Gets a converted copy of dialogAnime on each composition. A locally stored status wins,
        // otherwise a wishlisted id shows "PLANNING", and anything else passes null, because the
        // elvis binds looser than takeIf. Watch-now and open-settings both go to onShowAddModal.
        // Choosing a status passes the anime to onAddToWishlist with a null third argument.
        // Relation and recommendation clicks launch in this screen's scope and are handed
        // selectedAnime, the state the dialog reads. Six overlay kinds are forwarded to their
        // callbacks, and any other is ignored.
        DetailedAnimeScreen(
            anime = dialogAnime.toDetailedAnimeData(),
            viewModel = model,
            preferEnglishTitles = preferEnglishTitles,
            listStatus = localAnimeStatus[dialogAnime.id]?.status ?: "PLANNING".takeIf { dialogAnime.id in wishlistIds },
            hasDefaultExtension = false,
            onDismiss = { showDetailDialog.value = false },
            onSwipeToClose = { showDetailDialog.value = false },
            onWatchNow = onShowAddModal,
            onOpenSettings = onShowAddModal,
            onStatusSelected = { status -> onAddToWishlist(dialogAnime.toAnimeMedia(), status, null) },
            onRemove = { model.removeAnimeFromList(dialogAnime.id) },
            onRate = null,
            onRelationClick = { relation -> scope.launch { fetchRelatedAnimeDetails(model, relation, context, selectedAnime) } },
            onRecommendationClick = { rec -> scope.launch { fetchRecommendedAnimeDetails(model, rec, context, selectedAnime) } },
            history = emptyList(),
            onOpenOverlay = { overlay ->
                when (overlay) {
                    is OverlayState.CharacterDialog -> onShowCharacter(overlay.characterId)
                    is OverlayState.StaffDialog -> onShowStaff(overlay.staffId)
                    is OverlayState.AllCastDialog -> onShowAllCast(overlay.mediaId, overlay.mediaTitle)
                    is OverlayState.AllStaffDialog -> onShowAllStaff(overlay.mediaId, overlay.mediaTitle)
                    is OverlayState.AllRelationsDialog -> onShowAllRelations(overlay.mediaId, overlay.mediaTitle)
                    is OverlayState.AllRecommendationsDialog -> onShowAllRecommendations(overlay.mediaId, overlay.mediaTitle)
                    else -> Unit
                }
            },
        )
    }

    // onToggle removes a name that is present and adds one that is absent, since remove returns
    // false when nothing was removed. Each toggle applies at once and so restarts the search
    // effect.
    if (showTagPicker) {
        TagPicker(
            tags = tags,
            selected = selectedTags,
            onToggle = { name -> if (!selectedTags.remove(name)) selectedTags.add(name) },
            onClear = { selectedTags.clear() },
            onDismiss = { showTagPicker = false },
        )
    }
}

/**
 * Shared by the browse view and the anime-only results: a ResultGrid keyed by each anime's id as
 * text, one column per cell, with cells drawn by AnimeSearchGridItem.
 */
@Composable
private fun AnimeGrid(
    items: List<ExploreAnime>,
    savedAnimeMap: Map<Int, String>,
    preferEnglishTitles: Boolean,
    keyboardController: SoftwareKeyboardController,
    selectedAnime: MutableState<ExploreAnime?>,
    firstAnime: MutableState<ExploreAnime?>,
    showDetailDialog: MutableState<Boolean>,
) {
    val itemContent = AnimeSearchGridItem(
        items, savedAnimeMap, preferEnglishTitles, keyboardController, selectedAnime, firstAnime, showDetailDialog,
    )
    ResultGrid {
        items(
            count = items.size,
            key = AnimeSearchGridKey({ it.id.toString() }, items),
            span = AnimeSearchGridSpan({ _, _ -> GridItemSpan(1) }, items),
            contentType = AnimeSearchGridContentType(AnimeSearchGridDefaultContentType, items),
        ) { index -> itemContent(this, index) }
    }
}

/**
 * Adaptive columns fit as many cells of at least 112dp as the width allows. A 360dp-wide screen
 * leaves 344dp after the 8dp padding on each side, which gives three columns of about 114dp each.
 */
@Composable
private fun ResultGrid(content: androidx.compose.foundation.lazy.grid.LazyGridScope.() -> Unit) {
    LazyVerticalGrid(
        columns = GridCells.Adaptive(112.dp),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(8.dp),
        content = content,
    )
}

/**
 * The scroll comes before the padding, so the 12dp inset belongs to the scrolled content and chips
 * wider than the screen can be scrolled into view.
 */
@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) { content() }
}

/**
 * Used for the offline and empty states; it fills the remaining space so the text sits centred
 * below the chips.
 */
@Composable
private fun CenteredText(text: String) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text(text, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * The tag list from AniList; a tapped tag is added to or removed from the filter by its name.
 */
@Composable
private fun TagPicker(
    tags: List<MediaTag>,
    selected: List<String>,
    onToggle: (String) -> Unit,
    onClear: () -> Unit,
    onDismiss: () -> Unit,
) {
    // The list is capped at 400dp so a long tag list scrolls inside the dialog. Done only closes,
    // because toggles have already taken effect, and Clear empties the selection but leaves the
    // dialog open.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Tags") },
        text = {
            LazyColumn(Modifier.heightIn(max = 400.dp)) {
                items(
                    count = tags.size,
                    key = TagSelectKey({ it.name }, tags),
                    contentType = TagSelectContentType(TagSelectDefaultContentType, tags),
                ) { index ->
                    val tag = tags[index]
                    // A linear check against the selected names, repeated for each visible row.
                    val isSelected = tag.name in selected
                    Row(
                        Modifier.fillMaxWidth().clickable(onClick = TagToggleClick(onToggle, tag)).padding(vertical = 8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The box fill shows whether the tag is selected, with the check icon
                        // drawn inside it.
                        Box(
                            Modifier.size(22.dp).background(
                                if (isSelected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surfaceVariant,
                                RoundedCornerShape(4.dp),
                            ),
                        ) { TagCheckIcon(isSelected)() }
                        Spacer(Modifier.width(12.dp))
                        Text(tag.name)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Done") } },
        dismissButton = { TextButton(onClick = onClear) { Text("Clear") } },
    )
}
