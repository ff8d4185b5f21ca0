package com.lanvilix.tensei

import android.content.Context
import android.util.Log
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import com.lanvilix.tensei.api.myanimelist.LoginProvider
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.MangaExploreMedia
import com.lanvilix.tensei.data.models.MangaMedia
import com.lanvilix.tensei.extensions.ExtensionsUiState
import com.lanvilix.tensei.ui.screens.profile.UserProfileScreen
import com.lanvilix.tensei.ui.screens.search.SearchScreen
import com.lanvilix.tensei.update.GitHubRelease
import com.lanvilix.tensei.update.UpdateViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The load runs in the caller's scope, so cancelling that scope also cancels the load.
 */
private fun launchHomeLoad(scope: CoroutineScope, model: MainViewModel, context: Context, navState: MutableState<MainNavTab>, id: Int) {
    scope.launch { loadHomeItem(model, id, context, navState) }
}

private fun openHomeMangaInfo(onMangaInfoClick: (MangaMedia) -> Unit, mangaFromProfile: MutableState<Boolean>, manga: MangaMedia) {
    Log.d("MangaNav", "HOME onMangaInfoClick: id=${manga.id} title='${manga.title}'")
    // The profile path sets this flag to true, so the home path must clear it first or a later
    // reader session would be treated as coming from the profile.
    mangaFromProfile.value = false
    onMangaInfoClick(manga)
}

/**
 * The profile screen passes a favourite anime id in as the tab argument.
 */
private fun launchProfileLoad(scope: CoroutineScope, model: MainViewModel, context: Context, navState: MutableState<MainNavTab>, tab: Int) {
    scope.launch { loadProfileItem(model, tab, context, navState) }
}

private fun downloadUpdate(model: UpdateViewModel, release: GitHubRelease, showUpdateDialog: MutableState<Boolean>) {
    // The dialog is closed before the download starts, so it is not shown while the download runs.
    showUpdateDialog.value = false
    model.setReleaseAndDownload(release)
}

@Composable
private fun AnimatedVisibilityScope.searchPane(
    model: MainViewModel,
    isSearchActive: Boolean,
    hideTopBar: Boolean,
    isSearchBarActive: Boolean,
    wishlistIds: Set<Int>,
    onAddToWishlist: (AnimeMedia, String, Int?) -> Unit,
    extensionsState: State<ExtensionsUiState>,
    onSearchMangaClick: (MangaMedia) -> Unit,
    isOffline: State<Boolean>,
    cachedSearchPopular: State<List<AnimeMedia>>,
    cachedSearchTrending: State<List<AnimeMedia>>,
    cachedSearchSeasonal: State<List<AnimeMedia>>,
    cachedSearchUpcoming: State<List<AnimeMedia>>,
    cachedSearchTop100: State<List<AnimeMedia>>,
    cachedUserAnimeList: State<List<AnimeMedia>>,
    showChangelog: MutableState<Boolean>,
    overlayState: MutableState<OverlayState>,
    showAddModal: MutableState<Boolean>,
    addModalTarget: MutableState<String>,
) {
    // Reading each value here subscribes this pane, so it recomposes when any of the cached lists
    // or the offline flag changes.
    val searchOffline = isOffline.value
    val popular = cachedSearchPopular.value
    val trending = cachedSearchTrending.value
    val seasonal = cachedSearchSeasonal.value
    val upcoming = cachedSearchUpcoming.value
    val top100 = cachedSearchTop100.value
    val localAnimeStatus by model.localAnimeStatus.collectAsState()
    val isMalLoggedIn by model.loginProvider.collectAsState()
    val malProvider = LoginProvider.MAL
    // With MAL as provider, the ids come from the user's anime list instead of the given set
    val finalWishlistIds = if (isMalLoggedIn == malProvider) {
        // Duplicate ids in the user list collapse into one entry, and an empty list gives an empty
        // set.
        cachedUserAnimeList.value.map { it.id }.toSet()
    } else {
        wishlistIds
    }
    // Manga clicks build a MangaMedia with fallbacks: a null romaji title uses the English one,
    // then "Unknown"; a missing cover uses large, then ""; null chapters become 0. The add modal
    // targets "extensions" while no extension is installed, otherwise "stream".
    SearchScreen(
        model = model,
        isActive = isSearchActive,
        hideTopBar = hideTopBar,
        isSearchBarActive = isSearchBarActive,
        isOffline = searchOffline,
        popularAnime = popular,
        trendingAnime = trending,
        seasonalAnime = seasonal,
        upcomingAnime = upcoming,
        top100Anime = top100,
        localAnimeStatus = localAnimeStatus,
        wishlistIds = finalWishlistIds,
        onHasUpdateChange = { showChangelog.value = false },
        onAddToWishlist = onAddToWishlist,
        onShowCharacter = { characterId: Int -> overlayState.value = OverlayState.CharacterDialog(characterId, 0) },
        onShowStaff = { staffId: Int -> overlayState.value = OverlayState.StaffDialog(staffId, 0) },
        onShowAllCast = { mediaId: Int, mediaTitle: String ->
            overlayState.value = OverlayState.AllCastDialog(mediaId, mediaTitle) },
        onShowAllStaff = { mediaId: Int, mediaTitle: String ->
            overlayState.value = OverlayState.AllStaffDialog(mediaId, mediaTitle) },
        onShowAllRelations = { mediaId: Int, mediaTitle: String ->
            overlayState.value = OverlayState.AllRelationsDialog(mediaId, mediaTitle) },
        onShowAllRecommendations = { mediaId: Int, mediaTitle: String ->
            overlayState.value = OverlayState.AllRecommendationsDialog(mediaId, mediaTitle) },
        onShowAddModal = {
            showAddModal.value = true
            addModalTarget.value =
                if (extensionsState.value.extensions.isEmpty()) {
                    "extensions"
                } else {
                    "stream"
                }
        },
        onMangaClick = { manga: MangaExploreMedia ->
            val title = manga.title.romaji ?: manga.title.english
            Log.d("MangaNav", "SEARCH onMangaClick: id=${manga.id} title='$title' -> DETAIL")
            onSearchMangaClick(
                MangaMedia(
                    id = manga.id,
                    title = manga.title.romaji ?: manga.title.english ?: "Unknown",
                    englishTitle = manga.title.english,
                    coverImage = manga.coverImage?.extraLarge ?: manga.coverImage?.large ?: "",
                    totalChapters = manga.chapters ?: 0,
                    averageScore = manga.averageScore,
                ),
            )
        },
        onMangaClickAsEntry = onSearchMangaClick,
    )
}

@Composable
private fun AnimatedVisibilityScope.profilePane(
    model: MainViewModel,
    isOnline: Boolean,
    onAnimeClick: Function1<Int, Unit>,
    scope: CoroutineScope,
    context: Context,
    entryDetailTitle: State<String?>,
    showUserProfile: MutableState<Boolean>,
    navState: MutableState<MainNavTab>,
    showExitDialog: MutableState<Boolean>,
    mangaFromProfile: MutableState<Boolean>,
    mangaReaderList: MutableState<List<MangaMedia>>,
    mangaReaderIndex: MutableIntState,
    showMangaReader: MutableState<Boolean>,
) {
    UserProfileScreen(
        model = model,
        isOnline = isOnline,
        navigateUp = { showUserProfile.value = false },
        onAnimeClick = onAnimeClick,
        onFavoriteAnimeClick = { id: Int -> launchProfileLoad(scope, model, context, navState, id) },
        onMangaClick = { manga: MangaMedia ->
            if (entryDetailTitle.value == null) {
                // With no entry detail title, the click only raises the exit dialog and leaves the
                // reader list, index and origin flag unchanged.
                showExitDialog.value = true
            } else {
                mangaFromProfile.value = true
                // The manga is appended without a duplicate check, so opening the same entry twice
                // puts it in the reader list twice.
                mangaReaderList.value = mangaReaderList.value + manga
                // The index is reset only after the list is updated and before the reader is
                // shown, so the reader never opens with the old index.
                mangaReaderIndex.intValue = -1
                showMangaReader.value = true
            }
        },
    )
}
