/*
 * Composes the app's root UI: a Scaffold whose bottom bar switches among the MainNavTab screens,
 * followed by the anime detail, the overlay stack, the rating and extension dialogs, both players
 * and the manga screens. Navigation lives in remembered MutableState holders that are handed to
 * child screens, which write them directly, so a tab, overlay or reader opens when a value is set
 * rather than through a call. One-shot requests (showSettings, showUserProfile, and the view
 * model's extensions and notification requests) are handled in LaunchedEffect blocks that act and
 * then reset the value that triggered them. Of the back handlers here, the overlay's is composed
 * last and so runs first, then the anime detail's, then Home's status list.
 */
package com.lanvilix.tensei

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material.icons.filled.Download
import androidx.compose.material.icons.filled.Explore
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.lanvilix.tensei.api.myanimelist.LoginProvider
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.MangaExploreMedia
import com.lanvilix.tensei.data.models.MangaMedia
import com.lanvilix.tensei.data.models.toDetailedAnimeData
import com.lanvilix.tensei.ui.screens.cast.AllCastScreen
import com.lanvilix.tensei.ui.screens.cast.AllStaffScreen
import com.lanvilix.tensei.ui.screens.character.CharacterScreen
import com.lanvilix.tensei.ui.screens.character.StaffScreen
import com.lanvilix.tensei.ui.screens.details.DetailedAnimeScreen
import com.lanvilix.tensei.ui.screens.relations.AllRecommendationsScreen
import com.lanvilix.tensei.ui.screens.relations.AllRelationsScreen
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.ui.components.HomeAnimeCardBounds
import com.lanvilix.tensei.dialogs.AnimeStatusDialog
import com.lanvilix.tensei.dialogs.EpisodeProgressDialog
import com.lanvilix.tensei.dialogs.RatingDialog
import com.lanvilix.tensei.ui.screens.home.HomeScreen
import com.lanvilix.tensei.ui.screens.status.StatusListScreen
import com.lanvilix.tensei.ui.screens.airing.AiringScheduleScreen
import com.lanvilix.tensei.ui.screens.explore.ExploreScreen
import com.lanvilix.tensei.ui.screens.downloads.DownloadsScreen
import com.lanvilix.tensei.download.EpisodeDownloadManager
import com.lanvilix.tensei.ui.screens.player.OfflinePlayerScreen
import com.lanvilix.tensei.viewmodel.openDownloadedManga
import kotlinx.coroutines.launch
import com.lanvilix.tensei.extensions.extensionsViewModel
import androidx.activity.ComponentActivity
import androidx.compose.material3.AlertDialog

/**
 * The app's main screen: the current tab above the bottom navigation, with the detail screens, overlays, player
 * and manga screens opened over it.
 */
@Composable
fun MainScreen(
    viewModel: MainViewModel,
    isOled: Boolean,
    showStatusColors: Boolean,
    showAnimeCardButtons: Boolean,
    showMangaCardButtons: Boolean,
    showMangaStatusColors: Boolean,
    preventScheduleSync: Boolean,
    preferEnglishTitles: Boolean,
    isLoggedIn: Boolean,
) {
    // The selected tab starts at HOME and is kept with plain remember, so it returns to HOME
    // whenever MainScreen leaves composition and is composed again.
    val navState = remember { mutableStateOf(MainNavTab.HOME) }
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The top of the overlay stack; OverlayState.None shows nothing. Overlays built in this
    // function carry previousStates (the earlier overlays), and back() is used to step down from
    // them.
    val overlayState = remember { mutableStateOf<OverlayState>(OverlayState.None) }
    // The anime shown in the full detail screen; previousAnime keeps a single earlier anime for
    // closeAnimeDetail to return to, so only one level of back is remembered.
    val selectedAnime = remember { mutableStateOf<AnimeMedia?>(null) }
    val previousAnime = remember { mutableStateOf<AnimeMedia?>(null) }
    val showAnimeDetail = remember { mutableStateOf(false) }
    val showMangaDetail = remember { mutableStateOf(false) }
    val mangaNavState = remember { mutableStateOf(false) }
    val autoShowChapters = remember { mutableStateOf(false) }
    // hasDefaultExtension and hasMangaExtension test these package names with isNotEmpty;
    // streamMethod "magnet" also enables Watch Now without an anime extension.
    val defaultExtension by viewModel.defaultExtensionPackage.collectAsState()
    val streamMethod by viewModel.streamMethod.collectAsState()
    val defaultMangaExtension by viewModel.defaultMangaExtensionPackage.collectAsState()
    // The manga detail stack: a manga card anywhere opens its detail with onMangaClick.
    val mangaStack = remember { mutableStateOf(listOf<MangaMedia>()) }
    // One opener is shared by Search, Explore, Home, Downloads and the detail and overlay
    // handlers, so every manga they open goes onto the same mangaStack.
    val onMangaClick: (MangaMedia) -> Unit = { openMangaDetail(viewModel, mangaStack, showMangaDetail, it) }
    // A request from another screen to open Settings on one of its tabs ("reader", ...).
    val showSettings = remember { mutableStateOf(false) }
    // The Settings tab requested by another screen; a bottom bar tap resets it to an empty string,
    // so tapping Settings opens its default tab.
    val settingsTab = remember { mutableStateOf("") }
    // Works as a one-shot trigger. When set to true it switches to Settings and then resets itself
    // to false. That reset changes the key, so the effect runs once more with false, which only
    // writes false again. settingsTab is left as the caller set it.
    LaunchedEffect(showSettings.value) {
        if (showSettings.value) navState.value = MainNavTab.SETTINGS
        showSettings.value = false
    }
    // Local per-anime statuses, used when no account is signed in; their keys are Search's
    // wishlist ids.
    val localAnimeStatus = viewModel.localAnimeStatus.collectAsState()
    // The reader over the main screen (the manga at the top of mangaStack), opened by a manga detail or the profile.
    val isReaderOpen = remember { mutableStateOf(false) }
    // Starts at -1; the Downloads handler sets it to the tapped chapter before it opens the
    // reader.
    val readerIndex = remember { mutableIntStateOf(-1) }
    // The profile: its back leaves for Home; no entry detail is open over it here, so its manga open the reader.
    val showUserProfile = remember { mutableStateOf(true) }
    // The profile pane sets this to false to leave. The effect then moves to Home and sets it back
    // to true at once, so the next visit to Profile shows the pane again.
    LaunchedEffect(showUserProfile.value) {
        if (!showUserProfile.value) navState.value = MainNavTab.HOME
        showUserProfile.value = true
    }
    // Held here and passed to profilePane so that its state outlives the pane's own composition;
    // mangaFromProfile is also written by openHomeMangaInfo.
    val entryDetailTitle = remember { mutableStateOf<String?>(null) }
    val showExitDialog = remember { mutableStateOf(false) }
    val mangaFromProfile = remember { mutableStateOf(false) }
    val openExtensions by viewModel.openExtensionsRequest.collectAsState()
    // Opens Settings on its "extensions" tab when the view model raises the request, then clears
    // the flag in the view model so the request acts once.
    LaunchedEffect(openExtensions) {
        if (!openExtensions) return@LaunchedEffect
        settingsTab.value = "extensions"
        navState.value = MainNavTab.SETTINGS
        viewModel.openExtensionsRequest.value = false
    }
    // Watch Now's anime: its episode sheet and player show above everything.
    val watchedAnime = remember { mutableStateOf<AnimeMedia?>(null) }
    // A downloaded episode played from the Downloads tab.
    val offlineEpisode = remember { mutableStateOf<EpisodeDownloadManager.DownloadInfo?>(null) }

    // A widget row or a notification names an anime: its overlay opens.
    LaunchedEffect(context) {
        (context as? MainActivity)?.widgetClicks?.collect { id -> fetchAniListOverlay(viewModel, id, context, overlayState) }
    }
    // The pending notification holds an anime id as a string. For example, "21" opens the overlay
    // for anime 21 and the value is then cleared. A null value, or one that is not a number,
    // returns before the clear and is left in place.
    val notificationAnime by viewModel.pendingNotificationAnime.collectAsState()
    LaunchedEffect(notificationAnime) {
        val id = notificationAnime?.toIntOrNull() ?: return@LaunchedEffect
        fetchAniListOverlay(viewModel, id, context, overlayState)
        viewModel.pendingNotificationAnime.value = null
    }
    // When true, the NavigationBar is not composed at all, so the content fills the space the bar
    // would take.
    val hideNavbar by viewModel.hideNavbar.collectAsState()
    val disableMaterialColors by viewModel.disableMaterialColors.collectAsState()
    val authToken by viewModel.authToken.collectAsState()
    val loginProvider by viewModel.loginProvider.collectAsState()
    // Any provider other than NONE counts as an account. This decides whether a status change
    // writes to the remote list or to localAnimeStatus.
    val onAccount = loginProvider != LoginProvider.NONE
    // Keyed on both the token and the provider, so signing in, signing out or switching provider
    // reloads the data; it passes only whether a token is present.
    LaunchedEffect(authToken, loginProvider) { loadInitialData(viewModel, authToken != null) }
    val animeLists by viewModel.animeLists.collectAsState()
    // Searches every status list, flattened, and returns the first entry with that id, or null
    // when the anime is on no list.
    val listStatusOf = { id: Int -> animeLists.values.flatten().find { it.id == id }?.listStatus }
    // Rate opens the rating dialog for an anime on the signed-in account's list; elsewhere there is no score to set.
    val ratedAnime = remember { mutableStateOf<AnimeMedia?>(null) }
    // Returns a nullable callback rather than a Boolean, so the detail screen receives null when
    // there is nothing to rate. For example, with id 5 listed and onAccount true, it returns a
    // lambda that stores the entry in ratedAnime, which shows the RatingDialog below; with
    // onAccount false it returns null.
    val rateOf = { id: Int ->
        animeLists.values.flatten().find { it.id == id }?.takeIf { onAccount }?.let { entry -> { ratedAnime.value = entry } }
    }
    // Card bounds are ignored; the anime opens in the full detail screen.
    val openAnime = { anime: AnimeMedia, _: HomeAnimeCardBounds? ->
        selectedAnime.value = anime
        showAnimeDetail.value = true
    }
    // The info button opens the same anime as the top overlay instead of the full detail screen.
    val openAnimeInfo = { anime: AnimeMedia, _: HomeAnimeCardBounds? ->
        overlayState.value = OverlayState.ExploreAnimeDialog(anime.toExploreAnime(), null, false)
    }
    val showChangelog = remember { mutableStateOf(false) }
    // Written by the search pane: showAddModal raises the "no default extension" dialog below.
    val showAddModal = remember { mutableStateOf(false) }
    val addModalTarget = remember { mutableStateOf("") }
    // Keyed on context, so a new context builds a new extensions view model; it is only cast when
    // it is first remembered.
    val extensionsState = remember(context) { extensionsViewModel(context as ComponentActivity) }.uiState.collectAsState()
    // Passed to Search as State. It recomputes the flattened list when the collected animeLists
    // value changes, because the lambda reads the delegated State.
    val userAnimeList = remember { derivedStateOf { animeLists.values.flatten() } }
    Scaffold(
        containerColor = if (isOled) Color.Black else MaterialTheme.colorScheme.background,
        bottomBar = {
            if (!hideNavbar) NavigationBar {
                // entries follows declaration order, so the bar follows the order of the enum.
                // Each tap also clears settingsTab.
                MainNavTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = navState.value == tab,
                        onClick = { navState.value = tab; settingsTab.value = "" },
                        icon = { Icon(tab.icon, contentDescription = null) },
                        label = { Text(tab.label) },
                    )
                }
            }
        },
    ) { padding ->
        Box(Modifier.padding(padding).fillMaxSize(), contentAlignment = Alignment.Center) {
            // Search is shown under AnimatedVisibility, outside the when, so it animates in and
            // out; the when's SEARCH branch therefore draws nothing.
            AnimatedVisibility(navState.value == MainNavTab.SEARCH) {
                searchPane(
                    model = viewModel,
                    isSearchActive = navState.value == MainNavTab.SEARCH,
                    hideTopBar = false,
                    isSearchBarActive = false,
                    wishlistIds = localAnimeStatus.value.keys,
                    onAddToWishlist = { anime, status, _ -> viewModel.addExploreAnimeToList(anime.toExploreAnime(), status) },
                    extensionsState = extensionsState,
                    onSearchMangaClick = onMangaClick,
                    isOffline = viewModel.isOffline.collectAsState(),
                    cachedSearchPopular = viewModel.cachedSearchPopular.collectAsState(),
                    cachedSearchTrending = viewModel.cachedSearchTrending.collectAsState(),
                    cachedSearchSeasonal = viewModel.cachedSearchSeasonal.collectAsState(),
                    cachedSearchUpcoming = viewModel.cachedSearchUpcoming.collectAsState(),
                    cachedSearchTop100 = viewModel.cachedSearchTop100.collectAsState(),
                    cachedUserAnimeList = userAnimeList,
                    showChangelog = showChangelog,
                    overlayState = overlayState,
                    showAddModal = showAddModal,
                    addModalTarget = addModalTarget,
                )
            }
            // The when covers every tab, so adding a MainNavTab entry fails to compile until it
            // has a branch here and an icon below.
            when (navState.value) {
                MainNavTab.HOME -> HomeTab(
                    viewModel, isOled, showStatusColors, preferEnglishTitles, disableMaterialColors, openAnime, openAnimeInfo,
                    openManga = { openHomeMangaInfo(onMangaClick, mangaFromProfile, it) },
                    openMangaChapters = { autoShowChapters.value = true; openHomeMangaInfo(onMangaClick, mangaFromProfile, it) },
                )
                // Explore's anime cards open as overlays; its manga cards are converted to
                // MangaMedia and pushed on the shared manga stack.
                MainNavTab.EXPLORE -> ExploreScreen(
                    viewModel = viewModel,
                    isOled = isOled,
                    showStatusColors = showStatusColors,
                    showAnimeCardButtons = showAnimeCardButtons,
                    preferEnglishTitles = preferEnglishTitles,
                    isLoggedIn = isLoggedIn,
                    onAnimeClick = { anime -> openExploreAnimeDialog(viewModel, overlayState, anime, null) },
                    showMangaCardButtons = showMangaCardButtons,
                    showMangaStatusColors = showMangaStatusColors,
                    hasMangaExtension = defaultMangaExtension.isNotEmpty(),
                    onMangaClick = { onMangaClick(it.toMangaMedia()) },
                    onMangaRead = { autoShowChapters.value = true; onMangaClick(it.toMangaMedia()) },
                    onOpenSettings = { navState.value = MainNavTab.SETTINGS },
                )
                // associate keeps the last pair for a repeated key, so an id present on two lists
                // takes the status from the later list in the flattened order.
                MainNavTab.SCHEDULE -> AiringScheduleScreen(
                    viewModel = viewModel,
                    preferEnglishTitles = preferEnglishTitles,
                    animeStatusMap = animeLists.values.flatten().associate { it.id to it.listStatus },
                    onAnimeClick = { anime -> scope.launch { fetchAniListOverlay(viewModel, anime.id, context, overlayState) } },
                )
                // The Search pane is drawn by the AnimatedVisibility above; this branch keeps the
                // when exhaustive.
                MainNavTab.SEARCH -> Unit
                // Wrapped in showUserProfile so that the pane hides during the frame in which it
                // asks to leave, before the effect moves to Home.
                MainNavTab.PROFILE -> AnimatedVisibility(showUserProfile.value) {
                    profilePane(
                        viewModel, true, { launchHistoryAnimeLoad(scope, viewModel, context, navState, it) }, scope, context,
                        entryDetailTitle, showUserProfile, navState, showExitDialog, mangaFromProfile, mangaStack, readerIndex, isReaderOpen,
                    )
                }
                // Settings opens on the tab named by settingsTab and reads its own toggles from
                // the view model, not from MainScreen's parameters.
                MainNavTab.SETTINGS -> SettingsContent(
                    viewModel, settingsTab.value,
                    viewModel.isOled.collectAsState(), viewModel.disableMaterialColors.collectAsState(),
                    viewModel.showStatusColors.collectAsState(), viewModel.preferEnglishTitles.collectAsState(),
                    viewModel.readerMode.collectAsState(),
                )
                // A tapped episode goes to the offline player. A downloaded manga replaces the
                // whole manga stack with one entry built from its id, title and cover, sets the
                // chapter and then opens the reader, so the reader reads that single entry.
                MainNavTab.DOWNLOADS -> DownloadsScreen(viewModel, isOled, onPlay = { offlineEpisode.value = it }) { manga, chapter ->
                    viewModel.openDownloadedManga(manga)
                    mangaStack.value = listOf(MangaMedia(manga.mangaId, manga.mangaTitle, coverImage = manga.coverUrl))
                    readerIndex.intValue = chapter
                    isReaderOpen.value = true
                }
            }
        }
    }

    // Enabled only while the detail is showing with an anime. The overlay handler below is
    // composed later, so it takes back presses first while both are enabled.
    BackHandler(enabled = showAnimeDetail.value && selectedAnime.value != null) {
        closeAnimeDetail(selectedAnime, previousAnime, showAnimeDetail)
    }
    // Composed after the Scaffold, so it draws over the tabs. With an account, status and remove
    // go to the account list; without one, they go to localAnimeStatus.
    if (showAnimeDetail.value) selectedAnime.value?.let { anime ->
        DetailedAnimeScreen(
            anime = anime.toDetailedAnimeData(),
            viewModel = viewModel,
            preferEnglishTitles = preferEnglishTitles,
            listStatus = listStatusOf(anime.id),
            hasDefaultExtension = defaultExtension.isNotEmpty() || streamMethod == "magnet",
            onDismiss = { closeAnimeDetail(selectedAnime, previousAnime, showAnimeDetail) },
            onSwipeToClose = { previousAnime.value = null },
            onWatchNow = { watchedAnime.value = anime },
            onOpenSettings = { showAnimeDetail.value = false; navState.value = MainNavTab.SETTINGS },
            onStatusSelected = {
                if (onAccount) onAddExploreFromSelected(viewModel, selectedAnime, it)
                else onSelectedStatusChange(viewModel, localAnimeStatus, selectedAnime, it)
            },
            onRemove = {
                if (onAccount) onRemoveSelected(viewModel, selectedAnime, showAnimeDetail) else onClearSelectedStatus(viewModel, selectedAnime)
            },
            onRate = rateOf(anime.id),
            onRelationClick = { relation ->
                onSelectedRelationClick(onMangaClick, scope, context, mangaNavState, viewModel, selectedAnime, showAnimeDetail, relation)
            },
            onRecommendationClick = { rec ->
                onSelectedRecClick(onMangaClick, scope, mangaNavState, viewModel, context, selectedAnime, showAnimeDetail, previousAnime, rec)
            },
            history = emptyList(),
            onOpenOverlay = { overlayState.value = it },
        )
    }

    // Each back press replaces the overlay with overlayState.value.back().
    BackHandler(enabled = overlayState.value != OverlayState.None) { overlayState.value = overlayState.value.back() }
    // Drawn after the anime detail, so an overlay opened from the detail appears above it.
    when (val overlay = overlayState.value) {
        is OverlayState.ExploreAnimeDialog -> DetailedAnimeScreen(
            anime = overlay.anime.toDetailedAnimeData(),
            viewModel = viewModel,
            preferEnglishTitles = preferEnglishTitles,
            listStatus = listStatusOf(overlay.anime.id),
            hasDefaultExtension = defaultExtension.isNotEmpty() || streamMethod == "magnet",
            onDismiss = { overlayState.value = overlayState.value.back() },
            onSwipeToClose = { overlayState.value = OverlayState.None },
            onWatchNow = { watchedAnime.value = overlay.anime.toWatchedAnime(animeLists.values.flatten()) },
            onOpenSettings = { overlayState.value = OverlayState.None; navState.value = MainNavTab.SETTINGS },
            onStatusSelected = {
                if (onAccount) onAddToListOverlay(viewModel, overlay, it) else onStatusOverlay(overlay, viewModel, localAnimeStatus, it)
            },
            onRemove = { if (onAccount) onRemoveOverlay(viewModel, overlay) else onClearStatusOverlay(viewModel, overlay) },
            onRate = rateOf(overlay.anime.id),
            onRelationClick = { relation ->
                onOverlayRelationClick(onMangaClick, scope, context, mangaNavState, viewModel, overlay, overlayState, relation)
            },
            onRecommendationClick = { rec ->
                onOverlayRecClick(onMangaClick, scope, mangaNavState, viewModel, overlay, context, overlayState, rec)
            },
            history = overlay.previousStates + overlay,
            onOpenOverlay = { overlayState.value = it },
        )
        is OverlayState.CharacterDialog -> CharacterScreen(overlay.characterId, viewModel, { overlayState.value = overlay.back() }) { id, format ->
            onCharacterDialogSearch(scope, onMangaClick, viewModel, overlay, context, overlayState, autoShowChapters, id, format)
        }
        is OverlayState.StaffDialog -> StaffScreen(overlay.staffId, viewModel, { overlayState.value = overlay.back() }) { id, format ->
            onStaffDialogSearch(scope, onMangaClick, viewModel, overlay, context, overlayState, autoShowChapters, id, format)
        }
        is OverlayState.AllCastDialog -> AllCastScreen(overlay.mediaId, overlay.mediaTitle, viewModel, { overlayState.value = overlay.back() }) {
            // The new character overlay carries this list in its previousStates, so back returns
            // to the cast list. The staff branch below does the same for staff.
            overlayState.value = OverlayState.CharacterDialog(it, overlay.mediaId, overlay.previousStates + overlay)
        }
        is OverlayState.AllStaffDialog -> AllStaffScreen(overlay.mediaId, overlay.mediaTitle, viewModel, { overlayState.value = overlay.back() }) {
            overlayState.value = OverlayState.StaffDialog(it, overlay.mediaId, overlay.previousStates + overlay)
        }
        is OverlayState.AllRelationsDialog ->
            AllRelationsScreen(overlay.mediaId, overlay.mediaTitle, viewModel, { overlayState.value = overlay.back() }) {
                // Relation and recommendation taps here are passed on with autoShowChapters, so a
                // manga opened from these lists shows its chapters.
                onAnimeRelationClick(scope, onMangaClick, viewModel, overlay, context, overlayState, autoShowChapters, it)
            }
        is OverlayState.AllRecommendationsDialog ->
            AllRecommendationsScreen(overlay.mediaId, overlay.mediaTitle, viewModel, { overlayState.value = overlay.back() }) {
                onAnimeRecommendationClick(onMangaClick, scope, overlayState, autoShowChapters, viewModel, overlay, context, it)
            }
        // Nothing is open, so nothing is drawn.
        OverlayState.None -> {}
    }
    // Both buttons clear ratedAnime first; confirming then saves the chosen score for that anime
    // id.
    ratedAnime.value?.let { anime ->
        RatingDialog(anime, { ratedAnime.value = null }) { ratedAnime.value = null; viewModel.updateAnimeScore(anime.id, it) }
    }
    // The "no default extension" prompt (Search's Watch Now): to Extensions, or to Stream Settings once one is installed.
    if (showAddModal.value) AlertDialog(
        onDismissRequest = { showAddModal.value = false },
        confirmButton = { extensionsButton(extensionsState, showAddModal, overlayState, showSettings, settingsTab) },
        dismissButton = { closeButton(showAddModal) },
    )
    // The episode player stays composed while watchedAnime is non-null; its close callback clears
    // it.
    watchedAnime.value?.let { anime -> EpisodePlayback(anime, viewModel) { watchedAnime.value = null } }
    // Plays a downloaded episode until the player's close callback clears offlineEpisode.
    offlineEpisode.value?.let { OfflinePlayerScreen(it, viewModel, it.animeName) { offlineEpisode.value = null } }
    // The manga detail and reader share the stack, reader and settings holders with this screen,
    // so they can open Settings or an anime detail and close themselves by writing to those
    // holders.
    MangaScreens(viewModel, mangaStack, showMangaDetail, autoShowChapters, selectedAnime, showAnimeDetail, overlayState, preferEnglishTitles, showSettings, settingsTab, isReaderOpen, readerIndex)
}

/** Back from the detail screen: to the anime it was opened from by a recommendation, else closed. */
private fun closeAnimeDetail(
    selectedAnime: MutableState<AnimeMedia?>,
    previousAnime: MutableState<AnimeMedia?>,
    showAnimeDetail: MutableState<Boolean>,
) {
    // With a previous anime, back shows that anime and clears the slot, so a second back closes
    // the detail; with none, the detail closes.
    val previous = previousAnime.value
    previousAnime.value = null
    if (previous != null) selectedAnime.value = previous else showAnimeDetail.value = false
}

/**
 * Home with its status lists (a list's title opens it; back returns) and the list entry dialogs.
 */
@Composable
private fun HomeTab(
    viewModel: MainViewModel,
    isOled: Boolean,
    showStatusColors: Boolean,
    preferEnglishTitles: Boolean,
    disableMaterialColors: Boolean,
    openAnime: (AnimeMedia, HomeAnimeCardBounds?) -> Unit,
    openAnimeInfo: (AnimeMedia, HomeAnimeCardBounds?) -> Unit,
    openManga: (MangaMedia) -> Unit,
    openMangaChapters: (MangaMedia) -> Unit,
) {
    // The open status list as (status, isManga); null shows Home itself.
    val statusList = remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // The list entry being edited and its dialog mode: "status", "progress", or any other string
    // for rating.
    val editing = remember { mutableStateOf<Pair<AnimeMedia, String>?>(null) }
    // Remembered per view model; the effect hides the bar while a status list is open and shows it
    // again when the list closes.
    val hideNavbar = remember(viewModel) { HideNavbarSetter(viewModel) }
    LaunchedEffect(statusList.value) { hideNavbar(statusList.value != null) }
    // Back closes the status list and returns to Home.
    BackHandler(statusList.value != null) { statusList.value = null }
    val list = statusList.value
    if (list == null) {
        HomeScreen(
            viewModel = viewModel,
            isOled = isOled,
            showStatusColors = showStatusColors,
            preferEnglishTitles = preferEnglishTitles,
            disableMaterialColors = disableMaterialColors,
            onAnimeClick = openAnime,
            onInfoClick = openAnimeInfo,
            onPlayClick = { anime, _ -> openAnime(anime, null) },
            onOpenStatusList = { status, manga -> statusList.value = status to manga },
            onMangaClick = openManga,
            onMangaInfoClick = openManga,
        )
    } else {
        StatusListScreen(
            viewModel = viewModel,
            status = list.first,
            isManga = list.second,
            showStatusColors = showStatusColors,
            preferEnglishTitles = preferEnglishTitles,
            onBack = { statusList.value = null },
            onAnimeClick = { openAnime(it, null) },
            onPlayClick = { openAnime(it, null) },
            onInfoClick = { openAnimeInfo(it, null) },
            onStatusClick = { editing.value = it to "status" },
            onMangaClick = openManga,
            onMangaInfoClick = openManga,
            onMangaContinueReadingClick = openMangaChapters,
            onMangaStatusClick = openManga,
        )
    }
    // Returns only after Home or the list has been composed, so a null value skips just the
    // dialogs.
    val (anime, mode) = editing.value ?: return
    val close = { editing.value = null }
    // Each dialog closes itself before it writes. The status dialog can switch to progress or
    // rating by replacing the mode in place.
    when (mode) {
        "status" -> AnimeStatusDialog(
            anime, preferEnglishTitles, close,
            onStatusSelected = { status -> close(); viewModel.updateAnimeStatus(anime.id, status) },
            onEditProgress = { editing.value = anime to "progress" },
            onEditRating = { editing.value = anime to "rating" },
            onRemove = { close(); viewModel.removeAnimeFromList(anime.id) },
        )
        "progress" -> EpisodeProgressDialog(anime, close) { close(); viewModel.updateAnimeProgress(anime.id, it) }
        else -> RatingDialog(anime, close) { close(); viewModel.updateAnimeScore(anime.id, it) }
    }
}

/** The explore anime as the episode sheet takes it: the list's entry (with its progress) when it is on a list. */
private fun ExploreAnime.toWatchedAnime(listed: List<AnimeMedia>) = listed.find { it.id == id }
    ?: AnimeMedia(id, title, titleEnglish, cover, banner, 0, episodes, latestEpisode, "", averageScore, genres, "", 0, year, malId, format = format)

/** The anime as the overlay and list writes take it. */
fun AnimeMedia.toExploreAnime() =
    ExploreAnime(id, title, titleEnglish, cover, banner, totalEpisodes, latestEpisode, averageScore, genres, year, format, malId)

/**
 * The when is exhaustive, so a new tab needs an icon before it compiles.
 */
private val MainNavTab.icon
    get() = when (this) {
        MainNavTab.HOME -> Icons.Filled.Home
        MainNavTab.EXPLORE -> Icons.Filled.Explore
        MainNavTab.SEARCH -> Icons.Filled.Search
        MainNavTab.SCHEDULE -> Icons.Filled.CalendarMonth
        MainNavTab.DOWNLOADS -> Icons.Filled.Download
        MainNavTab.PROFILE -> Icons.Filled.Person
        MainNavTab.SETTINGS -> Icons.Filled.Settings
    }

/** The manga of an explore card as the manga detail takes it. */
private fun MangaExploreMedia.toMangaMedia() = MangaMedia(
    id = id,
    title = title.romaji ?: title.english ?: "Unknown",
    titleEnglish = title.english,
    coverImage = coverImage?.extraLarge ?: coverImage?.large ?: "",
    totalChapters = chapters ?: 0,
    averageScore = averageScore,
    format = format,
)
