package com.lanvilix.tensei

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import com.lanvilix.tensei.ui.screens.settings.SettingsScreen
import androidx.compose.ui.Modifier
import androidx.compose.material3.Surface
import androidx.compose.material3.MaterialTheme
import androidx.compose.foundation.layout.fillMaxSize
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.lanvilix.tensei.api.myanimelist.LoginProvider
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.AnimeRelation
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.data.models.LocalAnimeEntry
import com.lanvilix.tensei.data.models.MangaMedia
import com.lanvilix.tensei.data.models.MangaRelation
import com.lanvilix.tensei.data.models.MangaExploreMedia
import com.lanvilix.tensei.extensions.ExtensionsUiState
import com.lanvilix.tensei.ui.components.LocalSyncDialog
import com.lanvilix.tensei.ui.screens.manga.DetailedMangaScreen
import com.lanvilix.tensei.ui.screens.manga.MangaAllCharactersScreen
import com.lanvilix.tensei.ui.screens.manga.MangaAllRecommendationsScreen
import com.lanvilix.tensei.ui.screens.manga.MangaAllRelationsScreen
import com.lanvilix.tensei.ui.screens.manga.MangaAllStaffScreen
import com.lanvilix.tensei.ui.screens.manga.MangaReaderScreen
import com.lanvilix.tensei.ui.screens.profile.UserProfileScreen
import com.lanvilix.tensei.ui.screens.search.SearchScreen
import com.lanvilix.tensei.ui.theme.AppTheme
import com.lanvilix.tensei.ui.theme.ThemeMode
import com.lanvilix.tensei.util.toast
import kotlinx.coroutines.CoroutineScope
import com.lanvilix.tensei.viewmodel.clearMangaDetail
import com.lanvilix.tensei.viewmodel.removeMangaTracking
import com.lanvilix.tensei.viewmodel.updateMangaProgress
import com.lanvilix.tensei.viewmodel.updateMangaStatus
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private val mainViewModel: MainViewModel by viewModels()

    /**
     * replay = 1 keeps the last widget id, so a click emitted in onCreate still reaches a
     * collector that subscribes later in the UI. tryEmit never has to suspend here.
     */
    private val _widgetClicks = MutableSharedFlow<Int>(replay = 1, extraBufferCapacity = 1)

    val widgetClicks: SharedFlow<Int> = _widgetClicks
    private var isMalAuthHandled = false
    private var isAniListAuthHandled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ── Crash logger ──────────────────────────────────────────────────
        // Logs every uncaught exception to logcat with full stack trace.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is chained, so the default crash handling still runs after logging.
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e("AppCrash", "UNCAUGHT EXCEPTION on thread '${thread.name}':", throwable)
            // Pass the exception on to the previously installed handler
            previousHandler?.uncaughtException(thread, throwable)
        }
        // ─────────────────────────────────────────────────────────────────

        WindowCompat.setDecorFitsSystemWindows(window, false)

        val sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val cachedToken = sharedPrefs.getString(TOKEN_KEY, null)
        // A stored value under TOKEN_KEY counts as logged in, whatever its content.
        val isLoggedIn = cachedToken != null

        mainViewModel.init(applicationContext, isLoggedIn)

        val notificationAnime = intent.getStringExtra("notification_anime")
        if (!notificationAnime.isNullOrBlank()) {
            mainViewModel.onNotificationAnimeTap(notificationAnime)
        }

        // The default is 0, and only positive ids are forwarded.
        val widgetAnimeId = intent.getIntExtra("widget_anime_id", 0)
        if (widgetAnimeId > 0) {
            _widgetClicks.tryEmit(widgetAnimeId)
        }

        if (intent.getBooleanExtra("open_extensions", false)) {
            mainViewModel.requestOpenExtensions()
        }

        handleAuthCallback(intent)

        setContent {
            val themeModeValue by mainViewModel.themeMode.collectAsState()
            val isOled by mainViewModel.isOled.collectAsState()
            val disableMaterialColors by mainViewModel.disableMaterialColors.collectAsState()
            val showStatusColors by mainViewModel.showStatusColors.collectAsState()
            val showAnimeCardButtons by mainViewModel.showAnimeCardButtons.collectAsState()
            val showMangaCardButtons by mainViewModel.showMangaCardButtons.collectAsState()
            val showMangaStatusColors by mainViewModel.showMangaStatusColors.collectAsState()
            val preferEnglishTitles by mainViewModel.preferEnglishTitles.collectAsState()
            val preventScheduleSync by mainViewModel.preventScheduleSync.collectAsState()

            var isLoggedInState by remember { mutableStateOf(cachedToken != null) }

            val authToken by mainViewModel.authToken.collectAsState()
            val loginProvider by mainViewModel.loginProvider.collectAsState()

            var showLocalSyncDialog by remember { mutableStateOf(false) }
            val localAnimeStatusState = mainViewModel.localAnimeStatus.collectAsState()

            LaunchedEffect(authToken, loginProvider) {
                // Either a token or a provider other than NONE counts as logged in.
                val nowLoggedIn = authToken != null || loginProvider != LoginProvider.NONE
                // The dialog shows only when the state moves from logged out to logged in and
                // local entries exist. isLoggedInState starts from the cached token, so a launch
                // that is already logged in never opens it.
                if (nowLoggedIn && !isLoggedInState && localAnimeStatusState.value.isNotEmpty()) {
                    showLocalSyncDialog = true
                }
                isLoggedInState = nowLoggedIn
            }

            val maxPerformance by mainViewModel.maxPerformance.collectAsState()

            LaunchedEffect(maxPerformance) {
                if (maxPerformance) {
                    enableHighRefreshRate()
                }
            }

            // Request POST_NOTIFICATIONS permission on Android 13+
            val notifPermLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) {}
            LaunchedEffect(Unit) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (ContextCompat.checkSelfPermission(
                            this@MainActivity, Manifest.permission.POST_NOTIFICATIONS
                        ) == PackageManager.PERMISSION_DENIED
                    ) {
                        notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            }

            val context = LocalContext.current
            LaunchedEffect(Unit) {
                mainViewModel.toastMessage.collect { message ->
                    context.toast(message)
                }
            }

            LaunchedEffect(Unit) {
                mainViewModel.logoutEvent.collect {
                    (context as? MainActivity)?.resetAuthFlags()
                }
            }

            if (showLocalSyncDialog) {
                // The count is read while the dialog is showing, so it follows later changes to
                // the local list.
                val localCount = localAnimeStatusState.value.size
                LocalSyncDialog(
                    localAnimeCount = localCount,
                    onDismiss = { showLocalSyncDialog = false },
                    onDiscard = {
                        showLocalSyncDialog = false
                        mainViewModel.discardLocalChanges()
                    },
                    onAdd = {
                        showLocalSyncDialog = false
                        mainViewModel.addLocalToAniListOnlyNew()
                    },
                    onOverwrite = {
                        showLocalSyncDialog = false
                        mainViewModel.overwriteAniListWithLocal()
                    }
                )
            }

            AppTheme(
                themeMode = ThemeMode.fromValue(themeModeValue),
                disableMaterialColors = disableMaterialColors
            ) {
                MainScreen(
                    viewModel = mainViewModel,
                    isOled = isOled,

                    showStatusColors = showStatusColors,
                    showAnimeCardButtons = showAnimeCardButtons,
                    showMangaCardButtons = showMangaCardButtons,
                    showMangaStatusColors = showMangaStatusColors,
                    preventScheduleSync = preventScheduleSync,
                    preferEnglishTitles = preferEnglishTitles,
                    isLoggedIn = isLoggedInState
                )
            }
        }
    }

    private fun enableHighRefreshRate() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Only modes faster than 60 Hz are considered
                val highestDisplayMode = display?.let { d ->
                    d.supportedModes?.filter { it.refreshRate > 60f }?.maxByOrNull { it.refreshRate }
                }

                highestDisplayMode?.let { mode ->
                    window.attributes = window.attributes.apply {
                        preferredDisplayModeId = mode.modeId
                    }
                }
            }

            // Below API R the method exits here, so neither the refresh-rate hint nor the pre-draw
            // listener is applied.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return
            }
            window.attributes = window.attributes.apply {
                preferredRefreshRate = 120f
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // If anything above fails, the pre-draw listener is not installed.
            return
        }

        try {
            val rootView = window.decorView
            // Each pre-draw requests another invalidation on the next animation frame, so the
            // window redraws every frame. Returning true lets the current draw proceed.
            rootView.viewTreeObserver.addOnPreDrawListener {
                rootView.postInvalidateOnAnimation()
                true
            }
        } catch (e: Exception) {
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The redirect intent replaces the launch intent, so that the handleAuthCallback call in
        // onResume sees this intent and not the original one.
        setIntent(intent)
        handleAuthCallback(intent)

        val notificationAnime = intent.getStringExtra("notification_anime")
        if (!notificationAnime.isNullOrBlank()) {
            mainViewModel.onNotificationAnimeTap(notificationAnime)
        }

        val widgetAnimeId = intent.getIntExtra("widget_anime_id", 0)
        if (widgetAnimeId > 0) {
            _widgetClicks.tryEmit(widgetAnimeId)
        }

        if (intent.getBooleanExtra("open_extensions", false)) {
            mainViewModel.requestOpenExtensions()
        }
    }

    override fun onResume() {
        super.onResume()
        handleAuthCallback(intent)
    }

    private fun handleAuthCallback(intent: Intent?) {
        val uri = intent?.dataString ?: return
        // onResume re-reads the same intent on every resume, so these flags stop one redirect from
        // being handled twice. A URI with both "code=" and "access_token=" goes to the MAL branch
        // because it is checked first.
        if (!isMalAuthHandled && uri.contains("code=") && uri.startsWith("animescraper://success")) {
            isMalAuthHandled = true
            mainViewModel.handleMalAuthAuthCode(uri)
        } else if (!isAniListAuthHandled && uri.contains("access_token=") && uri.startsWith("animescraper://success")) {
            isAniListAuthHandled = true
            mainViewModel.handleAuthRedirect(intent)
        }
    }

    /**
     * This is called on logout, so that the next login redirect is processed again.
     */
    fun resetAuthFlags() {
        isMalAuthHandled = false
        isAniListAuthHandled = false
    }

    companion object {
        private const val TAG_TORRENT = "MainActivity.Torrent"
        const val PREFS_NAME = "anilist_prefs"
        const val TOKEN_KEY = "auth_token"

    }
}

/**
 * Opens an explore dialog on top of any explore dialog already showing, and keeps the earlier
 * dialogs as a back history.
 */
internal fun openExploreAnimeDialog(
    model: MainViewModel,
    overlay: MutableState<OverlayState>,
    anime: ExploreAnime,
    previousAnime: ExploreAnime?
) {
    val currentState = overlay.value as? OverlayState.ExploreAnimeDialog
    // The chain keeps its first anime while dialogs stay open. When no dialog is open, the first
    // anime is `previousAnime` if given, or else the anime being opened.
    val firstAnime = currentState?.firstAnime ?: previousAnime ?: anime
    // `isFirst` is true only when no explore dialog is currently showing.
    val isFirst = currentState == null
    // The history is the current dialog's history plus the current dialog. For example, open A,
    // then B, then C: B stores [A] and C stores [A, B]. Opening a dialog with nothing showing
    // starts with an empty history.
    val stateSnapshot = currentState?.let { it.previousStates + it } ?: emptyList()

    // Both saved card bounds are cleared before the new dialog state is set.
    model.clearExploreAnimeCardBounds()
    model.clearHomeAnimeCardBounds()
    overlay.value = OverlayState.ExploreAnimeDialog(anime, firstAnime, isFirst, stateSnapshot)
}

internal fun onOverlayRelationClick(
    onMangaClick: (MangaMedia) -> Unit,
    scope: CoroutineScope,
    context: Context,
    mangaNavState: MutableState<Boolean>,
    viewModel: MainViewModel,
    dialog: OverlayState.ExploreAnimeDialog,
    overlayState: MutableState<OverlayState>,
    relation: AnimeRelation
) {
    Log.d(
        "RecClick",
        "OVERLAY relationClick: id=${relation.id} title=${relation.title} format=${relation.format} type=${relation.relationType}"
    )
    // Formats opened as manga; any other known format is fetched as anime
    val mangaFormats = listOf("MANGA", "NOVEL", "ONE_SHOT", "DOUJIN", "MANHWA", "MANHUA")
    // A null format also takes the manga route, so a relation with no format never starts an anime
    // fetch.
    if (relation.format != null && !mangaFormats.contains(relation.format)) {
        Log.d("RecClick", "OVERLAY relation -> anime route (format=${relation.format})")
        // The catch only covers starting the coroutine. launch returns at once, so anything thrown
        // inside relationFetchJob reaches the scope's handler instead of this toast.
        try {
            scope.launch {
                showRelationAnimeDetails(viewModel, relation, dialog, context, overlayState)
            }
        } catch (e: Exception) {
            context.toast("Error: ${e.message}")
        }
    } else {
        Log.d("RecClick", "OVERLAY relation -> manga route (format=${relation.format})")
        // AnimeRelation carries no count, so the manga opens with totalEpisodes 0. Recommendations
        // pass rec.episodes instead.
        onMangaClick(
            MangaMedia(
                relation.id,
                relation.title,
                coverImage = relation.cover,
                totalChapters = 0,
                averageScore = relation.averageScore,
                format = relation.format
            )
        )
        // The nav flag is cleared only after onMangaClick has been given the media.
        mangaNavState.value = false
    }
}

internal fun onOverlayRecClick(
    onMangaClick: (MangaMedia) -> Unit,
    scope: CoroutineScope,
    mangaNavState: MutableState<Boolean>,
    viewModel: MainViewModel,
    dialog: OverlayState.ExploreAnimeDialog,
    context: Context,
    overlayState: MutableState<OverlayState>,
    rec: ExploreAnime
) {
    Log.d(
        "RecClick",
        "OVERLAY handler: id=${rec.id} title=${rec.title} format=${rec.format}"
    )
    // This list is repeated in every relation and recommendation handler. A format added to only
    // one of them makes the same title open as anime in one place and as manga in another.
    val mangaFormats = listOf("MANGA", "NOVEL", "ONE_SHOT", "DOUJIN", "MANHWA", "MANHUA")
    if (rec.format != null && !mangaFormats.contains(rec.format)) {
        Log.d("RecClick", "OVERLAY -> anime route, launching fetch")
        scope.launch {
            fetchExploreAnimeOverlay(viewModel, rec, dialog, context, overlayState)
        }
    } else {
        Log.d("RecClick", "OVERLAY -> manga route")
        onMangaClick(
            MangaMedia(
                rec.id,
                rec.title,
                coverImage = rec.cover,
                totalChapters = rec.episodes ?: 0,
                averageScore = rec.averageScore,
                format = rec.format
            )
        )
        mangaNavState.value = false
    }
}

internal fun onSelectedRelationClick(
    onMangaClick: (MangaMedia) -> Unit,
    scope: CoroutineScope,
    context: Context,
    mangaNavState: MutableState<Boolean>,
    viewModel: MainViewModel,
    selectedAnime: MutableState<AnimeMedia?>,
    showAnimeDetail: MutableState<Boolean>,
    relation: AnimeRelation
) {
    Log.d(
        "RecClick",
        "SELECTED relationClick: id=${relation.id} title=${relation.title} format=${relation.format} type=${relation.relationType}"
    )
    val mangaFormats = listOf("MANGA", "NOVEL", "ONE_SHOT", "DOUJIN", "MANHWA", "MANHUA")
    if (relation.format != null && !mangaFormats.contains(relation.format)) {
        Log.d("RecClick", "SELECTED relation -> anime route (format=${relation.format})")
        try {
            scope.launch {
                openRelationAnime(viewModel, relation, context, { viewModel.clearHomeAnimeCardBounds() }) { selectedAnime.value = it }
            }
        } catch (e: Exception) {
            // Like the overlay handler, this message shows only if launching fails, not when
            // selectedRelationJob fails to find the anime.
            context.toast("Anime not found")
        }
    } else {
        Log.d("RecClick", "SELECTED relation -> manga route (format=${relation.format})")
        onMangaClick(
            MangaMedia(
                relation.id,
                relation.title,
                coverImage = relation.cover,
                totalChapters = 0,
                averageScore = relation.averageScore,
                format = relation.format
            )
        )
        mangaNavState.value = false
    }
}

internal fun onSelectedRecClick(
    onMangaClick: (MangaMedia) -> Unit,
    scope: CoroutineScope,
    mangaNavState: MutableState<Boolean>,
    viewModel: MainViewModel,
    context: Context,
    selectedAnime: MutableState<AnimeMedia?>,
    showAnimeDetail: MutableState<Boolean>,
    previousAnime: MutableState<AnimeMedia?>,
    rec: ExploreAnime
) {
    Log.d(
        "RecClick",
        "SELECTED handler: id=${rec.id} title=${rec.title} format=${rec.format}"
    )
    val mangaFormats = listOf("MANGA", "NOVEL", "ONE_SHOT", "DOUJIN", "MANHWA", "MANHUA")
    // previousAnime is handed to selectedRecJob along with the selected anime, unlike the relation
    // path.
    if (rec.format != null && !mangaFormats.contains(rec.format)) {
        Log.d("RecClick", "SELECTED -> anime route, launching fetch")
        scope.launch {
            openExploreAnime(viewModel, rec, context, { viewModel.clearHomeAnimeCardBounds() }, {
                previousAnime.value = selectedAnime.value
                selectedAnime.value = it
            }) { showAnimeDetail.value = it }
        }
    } else {
        Log.d("RecClick", "SELECTED -> manga route")
        onMangaClick(
            MangaMedia(
                rec.id,
                rec.title,
                coverImage = rec.cover,
                totalChapters = rec.episodes ?: 0,
                averageScore = rec.averageScore,
                format = rec.format
            )
        )
        mangaNavState.value = false
    }
}

internal fun onMangaRelationClick(
    scope: CoroutineScope,
    onMangaClick: (MangaMedia) -> Unit,
    viewModel: MainViewModel,
    context: Context,
    selectedAnime: MutableState<AnimeMedia?>,
    showAnimeDetail: MutableState<Boolean>,
    showMangaDetail: MutableState<Boolean>,
    mangaNavState: MutableState<Boolean>,
    relation: MangaRelation
) {
    val mangaFormats = listOf("MANGA", "NOVEL", "ONE_SHOT", "DOUJIN", "MANHWA", "MANHUA")
    // A manga relation whose format is not a manga format, e.g. an anime adaptation, is fetched as
    // anime. A null chapter count becomes 0 on the manga route.
    if (relation.format != null && !mangaFormats.contains(relation.format)) {
        scope.launch {
            openMangaRelationAnime(viewModel, relation, context, { selectedAnime.value = it }, { showMangaDetail.value = it }) {
                showAnimeDetail.value = it
            }
        }
    } else {
        onMangaClick(
            MangaMedia(
                relation.id,
                relation.title,
                coverImage = relation.cover,
                totalChapters = relation.chapters ?: 0,
                averageScore = relation.averageScore,
                format = relation.format
            )
        )
        mangaNavState.value = false
    }
}

internal fun onCharacterDialogSearch(
    scope: CoroutineScope,
    onMediaClick: (MangaMedia) -> Unit,
    mainViewModel: MainViewModel,
    charDialog: OverlayState.CharacterDialog,
    context: Context,
    overlayState: MutableState<OverlayState>,
    autoShowChapters: MutableState<Boolean>,
    characterId: Int,
    format: String?
) {
    // Uses the same format rule as relations: null or a listed format goes to onMediaClick, and
    // anything else is launched in scope.
    if (format != null && format !in listOf("MANGA", "NOVEL", "ONE_SHOT", "DOUJIN", "MANHWA", "MANHUA")) {
        scope.launch {
            showCharacterAnimeDetails(mainViewModel, characterId, charDialog, context, overlayState)
        }
    } else {
        overlayState.value = OverlayState.None
        onMediaClick(MangaMedia(id = characterId, title = "", coverImage = ""))
        autoShowChapters.value = false
    }
}

internal fun onStaffDialogSearch(
    scope: CoroutineScope,
    onMediaClick: (MangaMedia) -> Unit,
    mainViewModel: MainViewModel,
    staffDialog: OverlayState.StaffDialog,
    context: Context,
    overlayState: MutableState<OverlayState>,
    autoShowChapters: MutableState<Boolean>,
    staffId: Int,
    format: String?
) {
    if (format != null && format !in listOf("MANGA", "NOVEL", "ONE_SHOT", "DOUJIN", "MANHWA", "MANHUA")) {
        scope.launch {
            showStaffAnimeDetails(mainViewModel, staffId, staffDialog, context, overlayState)
        }
    } else {
        overlayState.value = OverlayState.None
        onMediaClick(MangaMedia(id = staffId, title = "", coverImage = ""))
        autoShowChapters.value = false
    }
}

internal fun onAnimeRelationClick(
    scope: CoroutineScope,
    onMediaClick: (MangaMedia) -> Unit,
    mainViewModel: MainViewModel,
    allRelationsDialog: OverlayState.AllRelationsDialog,
    context: Context,
    overlayState: MutableState<OverlayState>,
    autoShowChapters: MutableState<Boolean>,
    relation: AnimeRelation
) {
    if (relation.format != null && relation.format !in listOf("MANGA", "NOVEL", "ONE_SHOT", "DOUJIN", "MANHWA", "MANHUA")) {
        scope.launch {
            showAllRelationsAnimeDetails(mainViewModel, relation, allRelationsDialog, context, overlayState)
        }
    } else {
        overlayState.value = OverlayState.None
        onMediaClick(MangaMedia(
            id = relation.id, title = relation.title,
            coverImage = relation.cover,
            averageScore = relation.averageScore,
            format = relation.format
        ))
        autoShowChapters.value = false
    }
}

internal fun onAnimeRecommendationClick(
    onMediaClick: (MangaMedia) -> Unit,
    scope: CoroutineScope,
    overlayState: MutableState<OverlayState>,
    autoShowChapters: MutableState<Boolean>,
    mainViewModel: MainViewModel,
    allRecsDialog: OverlayState.AllRecommendationsDialog,
    context: Context,
    rec: AnimeRelation
) {
    // Holds the same format list that the other click handlers write inline.
    val mangaFormats = listOf("MANGA", "NOVEL", "ONE_SHOT", "DOUJIN", "MANHWA", "MANHUA")
    if (rec.format != null && rec.format !in mangaFormats) {
        scope.launch {
            showAllRecommendationsAnimeDetails(mainViewModel, rec, allRecsDialog, context, overlayState)
        }
    } else {
        overlayState.value = OverlayState.None
        // A null rec.episodes becomes 0 chapters.
        onMediaClick(MangaMedia(
            id = rec.id, title = rec.title,
            coverImage = rec.cover, totalChapters = rec.episodes ?: 0,
            averageScore = rec.averageScore,
            format = rec.format
        ))
        autoShowChapters.value = false
    }
}

@Composable
internal fun AnimatedVisibilityScope.searchPane(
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
                    titleEnglish = manga.title.english,
                    coverImage = manga.coverImage?.extraLarge ?: manga.coverImage?.large ?: "",
                    totalChapters = manga.chapters ?: 0,
                    averageScore = manga.averageScore,
                ),
            )
        },
        onMangaClickAsEntry = onSearchMangaClick,
    )
}

// Reopens the last saved overlay when it belongs to the manga now on top of the stack
// and no other overlay is showing.
internal fun restoreMangaOverlayIfPending(
    overlays: MutableState<List<MangaOverlay>>,
    mediaStack: MutableState<List<MangaMedia>>,
    currentOverlay: MutableState<MangaOverlay>
) {
    // Only the most recent saved overlay is considered. Older entries wait until their manga is
    // back on top of the stack.
    val pending = overlays.value.lastOrNull() ?: return
    val parent = mediaStack.value.lastOrNull() ?: return
    if (currentOverlay.value == MangaOverlay.None && pending.mangaId == parent.id) {
        Log.d("MangaNav", "restoreMangaOverlay: restoring ${pending::class.java.simpleName} for manga id=${pending.mangaId}")
        currentOverlay.value = pending
        // The restored overlay is removed from the saved list so the same one is not restored
        // twice.
        overlays.value = overlays.value.dropLast(1)
    }
}

/**
 * Hides the detailed anime view and shows the manga grid again, but only when a saved manga
 * overlay was actually restored.
 */
internal fun dismissDetailedAnimeAndRestoreMangaGrid(
    detailVisible: MutableState<Boolean>,
    overlays: MutableState<List<MangaOverlay>>,
    mediaStack: MutableState<List<MangaMedia>>,
    currentOverlay: MutableState<MangaOverlay>,
    mangaGridVisible: MutableState<Boolean>
) {
    // Hide the detail before restoring, so the restored overlay does not appear underneath a view
    // that is about to close.
    detailVisible.value = false
    // The restore gives no return value. A shorter overlay list afterwards is the only sign that
    // an overlay was popped and shown.
    val beforeCount = overlays.value.size
    restoreMangaOverlayIfPending(overlays, mediaStack, currentOverlay)
    // With an empty stack there is no manga to return to, so the grid stays hidden even if the
    // size changed.
    if (overlays.value.size < beforeCount && mediaStack.value.isNotEmpty()) {
        mangaGridVisible.value = true
    }
}

/**
 * Pushes a manga onto the detail stack. Pushing the same manga twice gives two entries, and each
 * needs its own pop.
 */
internal fun openMangaDetail(
    model: MainViewModel,
    mediaStack: MutableState<List<MangaMedia>>,
    detailVisible: MutableState<Boolean>,
    m: MangaMedia
) {
    Log.d("MangaNav", "openMangaDetail PUSH: id=${m.id} title='${m.title}' stackDepth=${mediaStack.value.size} -> ${mediaStack.value.size + 1}")
    // Clear the old detail before the push, so the new top never shows data loaded for the
    // previous manga.
    model.clearMangaDetail()
    mediaStack.value = mediaStack.value + m
    detailVisible.value = true
}

/**
 * Pops the top manga. On an empty stack `lastOrNull` gives null and `dropLast` gives an empty
 * list, so nothing throws.
 */
internal fun popMangaDetail(
    model: MainViewModel,
    mediaStack: MutableState<List<MangaMedia>>,
    detailVisible: MutableState<Boolean>,
    overlays: MutableState<List<MangaOverlay>>,
    currentOverlay: MutableState<MangaOverlay>
) {
    val popped = mediaStack.value.lastOrNull()
    val newStack = mediaStack.value.dropLast(1)
    Log.d("MangaNav", "popMangaDetail POP: id=${popped?.id} remaining=${newStack.size}")
    mediaStack.value = newStack
    // Once the stack is empty, no saved overlay can match a parent, so the saved list is dropped
    // and the detail closes.
    if (newStack.isEmpty()) {
        detailVisible.value = false
        overlays.value = emptyList()
    } else {
        // The stack has already been updated at this point, so the restore checks the overlay
        // against the manga that is now on top.
        restoreMangaOverlayIfPending(overlays, mediaStack, currentOverlay)
    }
    // The detail is cleared last on both branches, so the manga now on top loads its own data
    // again.
    model.clearMangaDetail()
}

/**
 * Resets all manga navigation at once: the stack, both visibility flags, the overlay on screen and
 * the saved overlays.
 */
internal fun closeAllManga(
    model: MainViewModel,
    mediaStack: MutableState<List<MangaMedia>>,
    detailVisible: MutableState<Boolean>,
    gridVisible: MutableState<Boolean>,
    currentOverlay: MutableState<MangaOverlay>,
    overlays: MutableState<List<MangaOverlay>>
) {
    Log.d("MangaNav", "closeAllManga: clearing stack depth=${mediaStack.value.size}")
    mediaStack.value = emptyList()
    detailVisible.value = false
    gridVisible.value = false
    currentOverlay.value = MangaOverlay.None
    overlays.value = emptyList()
    model.clearMangaDetail()
}

internal fun onMangaDetailDismiss(
    media: MangaMedia,
    onNavigateBack: () -> Unit,
    isReaderOpen: MutableState<Boolean>,
    mangaNavState: MutableState<Boolean>
) {
    // While the reader is open, dismiss is ignored so the manga detail stays beneath the reader.
    // Otherwise the nav flag is cleared before onNavigateBack runs, so the callback already sees
    // it as false.
    if (isReaderOpen.value) {
        Log.d(
            "MangaNav",
            "DETAIL onDismiss suppressed (id=${media.id}) — reader is open, keeping manga detail"
        )
    } else {
        Log.d("MangaNav", "DETAIL onDismiss — popping detail (id=${media.id})")
        mangaNavState.value = false
        onNavigateBack()
    }
}


internal fun onMangaDetailNavigateBack(
    media: MangaMedia,
    onNavigateBack: () -> Unit,
    isReaderOpen: MutableState<Boolean>,
    mangaNavState: MutableState<Boolean>
) {
    // Same guard as onMangaDetailDismiss: back is ignored while the reader is open.
    if (isReaderOpen.value) {
        Log.d("MangaNav", "DETAIL onNavigateBack suppressed (id=${media.id}) — reader is open")
    } else {
        mangaNavState.value = false
        onNavigateBack()
    }
}


internal fun onMangaDetailSwipeToClose(
    media: MangaMedia,
    onNavigateBack: () -> Unit,
    isReaderOpen: MutableState<Boolean>,
    mangaNavState: MutableState<Boolean>
) {
    // Same guard for the swipe gesture. All three close paths must keep this check, or closing the
    // detail would pull it out from under the reader.
    if (isReaderOpen.value) {
        Log.d(
            "MangaNav",
            "DETAIL onSwipeToClose suppressed (id=${media.id}) — reader is open, keeping manga detail"
        )
    } else {
        Log.d("MangaNav", "DETAIL onSwipeToClose — popping detail (id=${media.id})")
        mangaNavState.value = false
        onNavigateBack()
    }
}


internal fun onMangaStatusChange(
    viewModel: MainViewModel,
    media: MangaMedia,
    status: String?,
    progress: Int?
) {
    // A null status is ignored. A null progress is passed through unchanged to updateMangaStatus.
    if (status != null) {
        viewModel.updateMangaStatus(media.id, status, progress)
    }
}


internal fun onMangaProgressChange(
    viewModel: MainViewModel,
    media: MangaMedia,
    chapter: Int
) {
    viewModel.updateMangaProgress(media.id, chapter)
}


internal fun onMangaRemoveTracking(
    viewModel: MainViewModel,
    media: MangaMedia,
    onNavigateBack: () -> Unit,
    mangaNavState: MutableState<Boolean>
) {
    // Tracking is removed first, then the detail is popped with the nav flag cleared, as on the
    // other close paths.
    viewModel.removeMangaTracking(media.id)
    mangaNavState.value = false
    onNavigateBack()
}

// Closes the reader; the manga stack is only popped when no detail screen sits behind it.
internal fun onReaderClose(
    detailManga: MangaMedia,
    mainViewModel: MainViewModel,
    isReaderOpen: MutableState<Boolean>,
    autoShowChapters: MutableState<Boolean>,
    isDetailBehind: MutableState<Boolean>,
    readerStack: MutableState<List<MangaMedia>>,
    readerProgress: MutableState<Float?>
) {
    // Returns early when the reader is already closed, so a repeated close never pops the stack a
    // second time.
    if (!isReaderOpen.value) return
    Log.d("MangaNav", "READER onClose INVOKED — closing reader (manga.id=${detailManga.id}) autoShowChapters=${autoShowChapters.value} detailBehind=${isDetailBehind.value} stackDepth=${readerStack.value.size}")
    autoShowChapters.value = false
    isReaderOpen.value = false
    readerProgress.value = null
    // With a detail screen behind the reader, that screen stays on the stack and keeps its loaded
    // detail; only a reader opened on its own removes its entry and clears the detail.
    if (!isDetailBehind.value) {
        // Calling dropLast(1) on an empty list gives an empty list, so an empty stack does not
        // throw here.
        readerStack.value = readerStack.value.dropLast(1)
        if (readerStack.value.isEmpty()) isDetailBehind.value = false
        mainViewModel.clearMangaDetail()
    }
}

@Composable
internal fun readerContent(
    detailManga: MangaMedia,
    mainViewModel: MainViewModel,
    hideStatusBar: Boolean,
    onClose: () -> Unit,
    readerIndex: MutableIntState,
    readerProgress: MutableState<Float?>,
    showSettings: MutableState<Boolean>,
    settingsTab: MutableState<String>
) {
    val chapterIdx = readerIndex.intValue
    val initialPage = readerProgress.value
    // Keyed on onClose, so the lambda is rebuilt whenever the close callback changes.
    val onOpenSettings = remember(onClose) {
        {
            Log.d("MangaNav", "READER onOpenSettings — closing reader and opening Settings → Reader")
            // The reader is closed first, and then Settings opens on the "reader" tab.
            onClose()
            showSettings.value = true
            settingsTab.value = "reader"
        }
    }
    MangaReaderScreen(
        detailManga,
        chapterIdx,
        initialPage,
        mainViewModel,
        hideStatusBar,
        onClose,
        onOpenSettings
    )
}

internal fun onAllRelationsMangaRelation(
    currentOverlay: MangaOverlay,
    scope: CoroutineScope,
    onMediaClick: (MangaMedia) -> Unit,
    overlays: MutableState<List<MangaOverlay>>,
    currentOverlayState: MutableState<MangaOverlay>,
    mainViewModel: MainViewModel,
    context: Context,
    overlayState: MutableState<OverlayState>,
    autoShowChapters: MutableState<Boolean>,
    relation: MangaRelation
) {
    // Precondition: currentOverlay must be AllRelations, or the cast throws ClassCastException.
    val parentAllRelations = currentOverlay as MangaOverlay.AllRelations
    // Pushes a new AllRelations with the parent's id and title before clearing the overlay, so the
    // list can be shown again later.
    overlays.value = (overlays.value + MangaOverlay.AllRelations(parentAllRelations.mangaId, parentAllRelations.mangaTitle))
    currentOverlayState.value = MangaOverlay.None
    // A null format counts as manga. Any other format outside this list is opened through the
    // coroutine path instead of onMediaClick.
    if (relation.format != null && relation.format !in listOf("MANGA", "NOVEL", "ONE_SHOT", "DOUJIN", "MANHWA", "MANHUA")) {
        scope.launch {
            fetchAniListOverlay(mainViewModel, relation.id, context, overlayState)
        }
    } else {
        // A missing chapter count becomes 0.
        onMediaClick(MangaMedia(
            id = relation.id, title = relation.title,
            coverImage = relation.cover, totalChapters = relation.chapters ?: 0,
            averageScore = relation.averageScore,
            format = relation.format
        ))
        autoShowChapters.value = false
    }
}

internal fun onAllRecommendationsManga(
    currentOverlay: MangaOverlay,
    onMediaClick: (MangaMedia) -> Unit,
    overlays: MutableState<List<MangaOverlay>>,
    overlay: MutableState<MangaOverlay>,
    autoShowChapters: MutableState<Boolean>,
    rec: MangaMedia
) {
    // Precondition: currentOverlay must be AllRecommendations, or the cast throws.
    val parentAllRecs = currentOverlay as MangaOverlay.AllRecommendations
    overlays.value = (overlays.value + MangaOverlay.AllRecommendations(parentAllRecs.mangaId, parentAllRecs.mangaTitle))
    overlay.value = MangaOverlay.None
    onMediaClick(rec)
    autoShowChapters.value = false
}

/**
 * The manga screens above the main screen: the detail on top of the stack, the "View All" overlay
 * over it and the reader of that manga (opened from the detail, or with no detail by the profile).
 */
@Composable
internal fun MangaScreens(
    viewModel: MainViewModel,
    mangaStack: MutableState<List<MangaMedia>>,
    showMangaDetail: MutableState<Boolean>,
    autoShowChapters: MutableState<Boolean>,
    selectedAnime: MutableState<AnimeMedia?>,
    showAnimeDetail: MutableState<Boolean>,
    overlayState: MutableState<OverlayState>,
    preferEnglishTitles: Boolean,
    showSettings: MutableState<Boolean>,
    settingsTab: MutableState<String>,
    isReaderOpen: MutableState<Boolean> = remember { mutableStateOf(false) },
    readerIndex: MutableIntState = remember { mutableIntStateOf(-1) },
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val overlay = remember { mutableStateOf<MangaOverlay>(MangaOverlay.None) }
    val savedOverlays = remember { mutableStateOf(listOf<MangaOverlay>()) }
    val isDetailBehind = remember { mutableStateOf(false) }
    val readerProgress = remember { mutableStateOf<Float?>(null) }
    val top = mangaStack.value.lastOrNull() ?: return
    val onMangaClick: (MangaMedia) -> Unit = { openMangaDetail(viewModel, mangaStack, showMangaDetail, it) }
    val onNavigateBack = { popMangaDetail(viewModel, mangaStack, showMangaDetail, savedOverlays, overlay) }
    if (showMangaDetail.value) {
        // Each stack entry gets its own screen, so a pop back to the same manga loads it again.
        key(mangaStack.value.size) {
            DetailedMangaScreen(
                manga = top,
                viewModel = viewModel,
                preferEnglishTitles = preferEnglishTitles,
                autoShowChapters = autoShowChapters.value,
                onDismiss = { onMangaDetailDismiss(top, onNavigateBack, isReaderOpen, autoShowChapters) },
                onNavigateBack = { onMangaDetailNavigateBack(top, onNavigateBack, isReaderOpen, autoShowChapters) },
                onSwipeToClose = { onMangaDetailSwipeToClose(top, onNavigateBack, isReaderOpen, autoShowChapters) },
                onStatusChange = { status, progress -> onMangaStatusChange(viewModel, top, status, progress) },
                onProgressChange = { onMangaProgressChange(viewModel, top, it) },
                onRemoveTracking = { onMangaRemoveTracking(viewModel, top, onNavigateBack, autoShowChapters) },
                onRelationClick = { relation: MangaRelation ->
                    onMangaRelationClick(scope, onMangaClick, viewModel, context, selectedAnime, showAnimeDetail, showMangaDetail, autoShowChapters, relation)
                },
                navigateToMangaDetail = onMangaClick,
                onCharacterClick = {},
                onStaffClick = {},
                onShowAll = { overlay.value = it },
                onReadChapter = { index ->
                    readerIndex.intValue = index
                    isDetailBehind.value = true
                    isReaderOpen.value = true
                },
            )
        }
    }
    val onOverlayBack = { overlay.value = MangaOverlay.None }
    when (val current = overlay.value) {
        is MangaOverlay.AllCharacters -> MangaAllCharactersScreen(current.mangaId, current.mangaTitle, viewModel, onOverlayBack) {}
        is MangaOverlay.AllStaff -> MangaAllStaffScreen(current.mangaId, current.mangaTitle, viewModel, onOverlayBack) {}
        is MangaOverlay.AllRecommendations -> MangaAllRecommendationsScreen(current.mangaId, current.mangaTitle, viewModel, preferEnglishTitles, onOverlayBack) {
            onAllRecommendationsManga(current, onMangaClick, savedOverlays, overlay, autoShowChapters, it)
        }
        is MangaOverlay.AllRelations -> MangaAllRelationsScreen(current.mangaId, current.mangaTitle, viewModel, onOverlayBack) {
            onAllRelationsMangaRelation(current, scope, onMangaClick, savedOverlays, overlay, viewModel, context, overlayState, autoShowChapters, it)
        }
        MangaOverlay.None -> {}
    }
    if (isReaderOpen.value) {
        val onClose = { onReaderClose(top, viewModel, isReaderOpen, autoShowChapters, isDetailBehind, mangaStack, readerProgress) }
        readerContent(top, viewModel, true, onClose, readerIndex, readerProgress, showSettings, settingsTab)
    }
}

internal fun onAddToListOverlay(
    viewModel: MainViewModel,
    dialog: OverlayState.ExploreAnimeDialog,
        status: String?
) {
    // A null status means nothing was chosen, and the list is left as is.
    if (status != null) {
        viewModel.addExploreAnimeToList(dialog.anime, status)
    }
}

internal fun onRemoveOverlay(
    viewModel: MainViewModel,
    dialog: OverlayState.ExploreAnimeDialog
) {
    viewModel.removeAnimeFromList(dialog.anime.id)
}

internal fun onStatusOverlay(
    dialog: OverlayState.ExploreAnimeDialog,
    viewModel: MainViewModel,
    localAnimeEntries: State<Map<Int, LocalAnimeEntry>>,
    action: String?
) {
    // The existing entry is looked up only to keep its progress when the status changes. A title
    // with no local entry starts at progress 0.
    val entry = localAnimeEntries.value.get(dialog.anime.id)
    if (action != null) {
        viewModel.setLocalAnimeStatus(
            dialog.anime.id, LocalAnimeEntry(
                animeId = dialog.anime.id,
                status = action,
                progress = entry?.progress ?: 0,
                totalEpisodes = dialog.anime.episodes
            )
        )
    } else {
        // A null action removes the local status, the same as onClearStatusOverlay.
        viewModel.setLocalAnimeStatus(dialog.anime.id, null)
    }
}

internal fun onClearStatusOverlay(
    viewModel: MainViewModel,
    dialog: OverlayState.ExploreAnimeDialog
) {
    viewModel.setLocalAnimeStatus(dialog.anime.id, null)
}

internal fun onAddExploreFromSelected(
    viewModel: MainViewModel,
    selectedAnime: MutableState<AnimeMedia?>,
    status: String?
) {
    // A null status is a no-op. Otherwise an ExploreAnime is built field by field from the
    // selected anime. This requires selectedAnime to be non-null.
    if (status != null) {
        viewModel.addExploreAnimeToList(
            ExploreAnime(
                id = selectedAnime.value!!.id,
                title = selectedAnime.value!!.title,
                titleEnglish = selectedAnime.value!!.titleEnglish,
                cover = selectedAnime.value!!.cover,
                banner = selectedAnime.value!!.banner,
                episodes = selectedAnime.value!!.totalEpisodes,
                latestEpisode = selectedAnime.value!!.latestEpisode,
                averageScore = selectedAnime.value!!.averageScore,
                genres = selectedAnime.value!!.genres,
                year = selectedAnime.value!!.year,
                format = selectedAnime.value!!.format
            ), status
        )
    }
}

internal fun onRemoveSelected(
    viewModel: MainViewModel,
    selectedAnime: MutableState<AnimeMedia?>,
    showAnimeDetail: MutableState<Boolean>
) {
    // The detail sheet closes only after the remove call has been issued.
    viewModel.removeAnimeFromList(selectedAnime.value!!.id)
    showAnimeDetail.value = false
}

internal fun onSelectedStatusChange(
    viewModel: MainViewModel,
    localAnimeEntries: State<Map<Int, LocalAnimeEntry>>,
    selectedAnime: MutableState<AnimeMedia?>,
    status: String?
) {
    // Same rule as the overlay status handler: progress carries over from any existing entry,
    // otherwise 0. selectedAnime must be non-null, or the !! throws.
    val entry = localAnimeEntries.value.get(selectedAnime.value!!.id)
    if (status != null) {
        viewModel.setLocalAnimeStatus(
            selectedAnime.value!!.id, LocalAnimeEntry(
            animeId = selectedAnime.value!!.id,
            status = status,
            progress = entry?.progress ?: 0,
            totalEpisodes = selectedAnime.value!!.totalEpisodes
        )
        )
    } else {
        viewModel.setLocalAnimeStatus(selectedAnime.value!!.id, null)
    }
}

internal fun onClearSelectedStatus(
    viewModel: MainViewModel,
    selectedAnime: MutableState<AnimeMedia?>
) {
    viewModel.setLocalAnimeStatus(selectedAnime.value!!.id, null)
}

@Composable
internal fun SettingsContent(
    model: MainViewModel,
    s: String,
    settingOne: State<Boolean>,
    settingTwo: State<Boolean>,
    settingThree: State<Boolean>,
    settingFour: State<Boolean>,
    settingFive: State<String>,
) {
    // The settings screen fills the whole area over the theme background.
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        SettingsScreen(
            model,
            mainScreenLambda30(settingOne),
            mainScreenLambda31(settingTwo),
            mainScreenLambda32(settingThree),
            mainScreenLambda33(settingFour),
            mainScreenLambda34(settingFive),
            s,
        )
    }
}

fun mainScreenLambda30(state: State<Boolean>): Boolean = state.value

fun mainScreenLambda31(state: State<Boolean>): Boolean = state.value

fun mainScreenLambda32(state: State<Boolean>): Boolean = state.value

fun mainScreenLambda33(state: State<Boolean>): Boolean = state.value

fun mainScreenLambda34(state: State<String>): String = state.value

/**
 * The profile screen passes a favourite anime id in as the tab argument.
 */
internal fun launchProfileLoad(scope: CoroutineScope, model: MainViewModel, context: Context, navState: MutableState<MainNavTab>, tab: Int) {
    scope.launch { loadProfileItem(model, tab, context, navState) }
}

/**
 * Opens a profile anime (a favourite or a history entry) over the current tab: [id] is its AniList id, or its
 * MyAnimeList id for a MyAnimeList sign-in, which is looked up on AniList first.
 */
suspend fun loadProfileItem(model: MainViewModel, id: Int, context: Context, navState: MutableState<MainNavTab>) {
    val aniListId = if (model.loginProvider.value == LoginProvider.MAL) model.fetchDetailedAnimeDataByMalId(id)?.id else id
    if (aniListId == null) return context.toast("Anime not found")
    // The main screen opens the pending anime's overlay, as it does for a notification's.
    model.pendingNotificationAnime.value = aniListId.toString()
}

@Composable
internal fun AnimatedVisibilityScope.profilePane(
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
            if (entryDetailTitle.value != null) {
                // With an entry detail open, the click only raises the exit dialog and leaves the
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

internal fun openHomeMangaInfo(onMangaInfoClick: (MangaMedia) -> Unit, mangaFromProfile: MutableState<Boolean>, manga: MangaMedia) {
    Log.d("MangaNav", "HOME onMangaInfoClick: id=${manga.id} title='${manga.title}'")
    // The profile path sets this flag to true, so the home path must clear it first or a later
    // reader session would be treated as coming from the profile.
    mangaFromProfile.value = false
    onMangaInfoClick(manga)
}
