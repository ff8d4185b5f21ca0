/*
 * Hosts the app's single activity and the top-level functions its Compose screens call for
 * navigation and playback. MainActivity passes launch extras (a notification anime, a widget tap,
 * an extensions request, a sign-in redirect) to MainViewModel. It then composes the themed
 * MainScreen together with the sign-in sync dialog and the update dialog. The routing functions
 * send clicks either to anime overlays or to a stack of manga detail screens, and they save "View
 * All" overlays so one can be reopened when its manga is on top again. EpisodePlayback and its
 * helpers resolve an episode's stream through the default extension or through a magnet, with a
 * direct stream URL as the fallback, and hand the result to PlayerScreen. Most state is owned by
 * the calling composable and changed in place by these helpers, so the order of their writes
 * decides what the UI shows.
 */
package com.lanvilix.tensei

import com.lanvilix.tensei.ui.screens.downloads.EpisodeDownloadScreen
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import com.lanvilix.tensei.update.UpdateViewModel
import com.lanvilix.tensei.update.GitHubRelease
import androidx.compose.material3.TextButton
import androidx.compose.material3.Text
import androidx.compose.material3.AlertDialog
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
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf
import androidx.media3.datasource.cache.CacheDataSource
import com.lanvilix.tensei.data.models.QualityOption
import com.lanvilix.tensei.data.models.ServerInfo
import com.lanvilix.tensei.stream.PlayerData
import com.lanvilix.tensei.torrent.StreamEntry
import com.lanvilix.tensei.torrent.TorrentEngine
import com.lanvilix.tensei.torrent.TorrentStreamServer
import com.lanvilix.tensei.ui.screens.episode.EpisodeSelection
import com.lanvilix.tensei.ui.screens.player.PlayerScreen
import com.lanvilix.tensei.ui.screens.player.buildQualityOptions
import com.lanvilix.tensei.ui.screens.player.buildServerList
import com.lanvilix.tensei.ui.screens.player.sanitizeEpisodeTitle
import com.lanvilix.tensei.ui.screens.player.sortSubtitleTracks
import com.lanvilix.tensei.playback.buildTenseiServerList
import com.lanvilix.tensei.playback.selectPreferredTenseiStream
import com.lanvilix.tensei.playback.pickTenseiSubtitleUrl
import com.lanvilix.tensei.viewmodel.clearAnimeExtensionStreamCaches
import com.lanvilix.tensei.viewmodel.fetchStreamUrlForEpisode
import com.lanvilix.tensei.viewmodel.getMagnetForEpisode
import com.lanvilix.tensei.torrent.TorrentMeta
import com.lanvilix.tensei.viewmodel.clearPlaybackPosition
import com.lanvilix.tensei.viewmodel.fetchExtensionHosterVideos
import com.lanvilix.tensei.viewmodel.getCacheDataSourceFactory
import com.lanvilix.tensei.viewmodel.getPlaybackPosition
import com.lanvilix.tensei.viewmodel.invalidateStreamCache
import com.lanvilix.tensei.viewmodel.playEpisodeWithExtension
import com.lanvilix.tensei.viewmodel.removeFromVideoCache
import com.lanvilix.tensei.viewmodel.savePlaybackPosition
import com.lanvilix.tensei.viewmodel.setAutoPlayNextEpisode
import com.lanvilix.tensei.viewmodel.setSwipeBrightness
import com.lanvilix.tensei.viewmodel.setSwipeSwap
import com.lanvilix.tensei.viewmodel.setSwipeVolume
import eu.kanade.tachiyomi.animesource.AnimeCatalogueSource
import eu.kanade.tachiyomi.animesource.model.Hoster
import eu.kanade.tachiyomi.animesource.model.Track
import eu.kanade.tachiyomi.animesource.model.Video
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import okhttp3.OkHttpClient
import kotlinx.coroutines.launch
import androidx.compose.ui.graphics.vector.ImageVector
import com.lanvilix.tensei.data.models.DetailedAnimeData
import kotlinx.coroutines.Job

/**
 * Single entry activity: onCreate and onNewIntent both pass the intent's extras to the view
 * models, and the Compose tree is set once in onCreate.
 */
class MainActivity : ComponentActivity() {

    /**
     * Activity-scoped view model, reached by the composables through MainScreen's viewModel
     * parameter; it is created lazily on first access, which is the init call in onCreate.
     */
    private val mainViewModel: MainViewModel by viewModels()
    // Given this activity's Application: the default factory can hold on to another (Robolectric makes one per test).
    private val updateViewModel: UpdateViewModel by viewModels { ViewModelProvider.AndroidViewModelFactory(application) }

    /**
     * replay = 1 keeps the latest widget id for a collector that subscribes after onCreate has
     * emitted it, and tryEmit, which never suspends, can always store the value because the buffer
     * keeps the newest one.
     */
    private val _widgetClicks = MutableSharedFlow<Int>(replay = 1, extraBufferCapacity = 1)

    /**
     * Read-only view of the widget taps; a new collector first receives the last anime id tapped,
     * then any later ones.
     */
    val widgetClicks: SharedFlow<Int> = _widgetClicks
    /**
     * Set once a MyAnimeList code redirect has been handled; resetAuthFlags clears it on logout,
     * so the next sign-in redirect is processed again.
     */
    private var isMalAuthHandled = false
    /**
     * Same role as isMalAuthHandled, for the AniList access-token redirect.
     */
    private var isAniListAuthHandled = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // ── Crash logger ──────────────────────────────────────────────────
        // Logs every uncaught exception to logcat with full stack trace.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            Log.e("AppCrash", "UNCAUGHT EXCEPTION on thread '${thread.name}':", throwable)
            // Pass the exception on to the previously installed handler
            previousHandler?.uncaughtException(thread, throwable)
        }
        // ─────────────────────────────────────────────────────────────────

        WindowCompat.setDecorFitsSystemWindows(window, false)

        // The presence of a stored token alone decides the starting login state; the token itself
        // is not checked here.
        val sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE)
        val cachedToken = sharedPrefs.getString(TOKEN_KEY, null)
        val isLoggedIn = cachedToken != null

        // Runs before any intent extra is handed over, so the view model already has its context
        // and login state when onNotificationAnimeTap or requestOpenExtensions is called.
        mainViewModel.init(applicationContext, isLoggedIn)

        // A notification tap carries the anime as a string extra; a null or blank value is
        // ignored.
        val notificationAnime = intent.getStringExtra("notification_anime")
        if (!notificationAnime.isNullOrBlank()) {
            mainViewModel.onNotificationAnimeTap(notificationAnime)
        }

        // 0 is the default when the extra is absent, so only positive ids are emitted to
        // widgetClicks.
        val widgetAnimeId = intent.getIntExtra("widget_anime_id", 0)
        if (widgetAnimeId > 0) {
            _widgetClicks.tryEmit(widgetAnimeId)
        }

        // Launching with open_extensions set to true asks the view model to open the extensions
        // screen.
        if (intent.getBooleanExtra("open_extensions", false)) {
            mainViewModel.requestOpenExtensions()
        }

        // Handles a sign-in redirect that started the activity; onResume calls the same method
        // again right after onCreate.
        handleAuthCallback(intent)

        // Each preference flow is collected as Compose state, so a settings change recomposes the
        // theme and MainScreen.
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

            // Holds the last seen login state, seeded from the stored token, so the effect below
            // can tell a fresh sign-in from a launch that was already signed in.
            var isLoggedInState by remember { mutableStateOf(cachedToken != null) }

            val authToken by mainViewModel.authToken.collectAsState()
            val loginProvider by mainViewModel.loginProvider.collectAsState()

            var showLocalSyncDialog by remember { mutableStateOf(false) }
            val localAnimeStatusState = mainViewModel.localAnimeStatus.collectAsState()

            // Runs on launch and whenever the token or provider changes. Example: after starting
            // signed out with 3 local entries, a sign-in makes nowLoggedIn true while
            // isLoggedInState is still false, so the sync dialog opens for 3 entries. A launch
            // that is already signed in never shows it.
            LaunchedEffect(authToken, loginProvider) {
                // Either a token or a provider other than NONE counts as signed in.
                val nowLoggedIn = authToken != null || loginProvider != LoginProvider.NONE
                if (nowLoggedIn && !isLoggedInState && localAnimeStatusState.value.isNotEmpty()) {
                    showLocalSyncDialog = true
                }
                // Written after the check, so the comparison above always sees the previous value.
                isLoggedInState = nowLoggedIn
            }

            val maxPerformance by mainViewModel.maxPerformance.collectAsState()

            // Only turning the setting on has an effect; switching it off later leaves the
            // window's display mode as it was set.
            LaunchedEffect(maxPerformance) {
                if (maxPerformance) {
                    enableHighRefreshRate()
                }
            }

            // Request POST_NOTIFICATIONS permission on Android 13+
            val notifPermLauncher = rememberLauncherForActivityResult(
                ActivityResultContracts.RequestPermission()
            ) {}
            // Keyed on Unit, so the check runs once while this content stays composed; a denied
            // answer is not asked again here.
            LaunchedEffect(Unit) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // Prompts only while the permission is denied, so a device that has already
                    // granted it sees no prompt.
                    if (ContextCompat.checkSelfPermission(
                            this@MainActivity, Manifest.permission.POST_NOTIFICATIONS
                        ) == PackageManager.PERMISSION_DENIED
                    ) {
                        notifPermLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    }
                }
            }

            val context = LocalContext.current
            // Shows each message the view model emits as a toast, for as long as the content stays
            // composed.
            LaunchedEffect(Unit) {
                mainViewModel.toastMessage.collect { message ->
                    context.toast(message)
                }
            }

            LaunchedEffect(Unit) { forwardUpdateToasts(updateViewModel, context) }
            // The pending release drives both the trigger effect below and the text of the dialog.
            val pendingUpdate = updateViewModel.pendingUpdate.collectAsState()
            val showUpdateDialog = remember { mutableStateOf(false) }
            // Runs again whenever the pending release changes; the helper decides whether to raise
            // the dialog flag.
            LaunchedEffect(pendingUpdate.value) { showUpdateDialogIfPending(pendingUpdate, showUpdateDialog) }
            val release = pendingUpdate.value
            // Shown only while the flag is set and a release is pending. The title falls back to
            // the tag name when the release has no name, and a missing body shows as empty text.
            if (showUpdateDialog.value && release != null) {
                AlertDialog(
                    onDismissRequest = { showUpdateDialog.value = false },
                    title = { Text("Update available: ${release.name ?: release.tagName}") },
                    text = { Text(release.body.orEmpty()) },
                    confirmButton = { TextButton(onClick = { downloadUpdate(updateViewModel, release, showUpdateDialog) }) { Text("Download") } },
                    dismissButton = { TextButton(onClick = { showUpdateDialog.value = false }) { Text("Later") } },
                )
            }

            // On logout the handled flags are cleared so a new sign-in redirect is accepted. The
            // as? cast gives null, and nothing is reset, when the composition context is not this
            // activity.
            LaunchedEffect(Unit) {
                mainViewModel.logoutEvent.collect {
                    (context as? MainActivity)?.resetAuthFlags()
                }
            }

            // Each choice closes the dialog before starting its sync action; dismissing only
            // closes the dialog.
            if (showLocalSyncDialog) {
                // The count is read during composition, so it is the number of local entries at
                // the time the dialog is shown.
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

            // ThemeMode.fromValue turns the stored preference value into the theme mode for the
            // whole tree.
            AppTheme(
                themeMode = ThemeMode.fromValue(themeModeValue),
                disableMaterialColors = disableMaterialColors
            ) {
                // MainScreen receives the tracked login state rather than the token, so its login
                // flag changes only after the effect above has run.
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

    /**
     * Asks the window for the fastest display mode above 60 Hz and for 120 Hz as its preferred
     * rate, then keeps the view redrawing on every frame. Example: with modes at 60, 90 and 120 Hz
     * the 120 Hz mode's id is requested; with only 60 Hz modes, no mode id is set. An exception in
     * the first block is printed, and the redraw listener is then not added.
     */
    private fun enableHighRefreshRate() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Only modes faster than 60 Hz are considered
                val highestDisplayMode = display?.let { d ->
                    d.supportedModes?.filter { it.refreshRate > 60f }?.maxByOrNull { it.refreshRate }
                }

                // When no mode is above 60 Hz, preferredDisplayModeId is left unchanged.
                highestDisplayMode?.let { mode ->
                    window.attributes = window.attributes.apply {
                        preferredDisplayModeId = mode.modeId
                    }
                }
            }

            // Below Android 11 the method returns here, so neither the preferred rate nor the
            // redraw listener is set.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return
            }
            // Set even when a display mode was chosen above; this second assignment sends both
            // attributes to the window.
            window.attributes = window.attributes.apply {
                preferredRefreshRate = 120f
            }
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        try {
            val rootView = window.decorView
            // The listener returns true so each draw goes ahead, and it posts an invalidate for
            // the next animation frame, so the view keeps redrawing frame after frame.
            rootView.viewTreeObserver.addOnPreDrawListener {
                rootView.postInvalidateOnAnimation()
                true
            }
        } catch (e: Exception) {
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the new intent the one that onResume passes to handleAuthCallback;
        // without it, onResume would keep reading the launch intent.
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
        // Reads getIntent(), which onNewIntent replaces, each time the activity comes back to the
        // foreground.
        handleAuthCallback(intent)
    }

    private fun handleAuthCallback(intent: Intent?) {
        val uri = intent?.dataString ?: return
        // onResume re-reads the same intent on every resume, so a handled redirect is dropped from
        // the intent and these flags stop one redirect from being handled twice. A URI with both
        // "code=" and "access_token=" goes to the MAL branch because it is checked first.
        if (!isMalAuthHandled && uri.contains("code=") && uri.startsWith("animescraper://success")) {
            isMalAuthHandled = true
            // The MAL handler is given the URI string, while the AniList handler below is given
            // the whole intent, so in that branch the data is cleared only after the handler
            // returns.
            mainViewModel.handleMalAuthCode(uri)
            intent.data = null
        } else if (!isAniListAuthHandled && uri.contains("access_token=") && uri.startsWith("animescraper://success")) {
            isAniListAuthHandled = true
            mainViewModel.handleAuthRedirect(intent)
            intent.data = null
        }
    }

    /**
     * Called from the logout collector in setContent; after it runs, the next redirect of either
     * kind is handled again.
     */
    fun resetAuthFlags() {
        isMalAuthHandled = false
        isAniListAuthHandled = false
    }

    /**
     * PREFS_NAME and TOKEN_KEY name the SharedPreferences file and key from which onCreate reads
     * the stored token.
     */
    companion object {
        private const val TAG_TORRENT = "MainActivity.Torrent"
        const val PREFS_NAME = "anilist_prefs"
        const val TOKEN_KEY = "auth_token"

    }
}

/**
 * Opens anime in an explore dialog, stacked on any explore dialog already shown. Example: with no
 * dialog open, A opens with isFirst true and no previous states. Opening B from A's dialog keeps
 * A's firstAnime and stores [A's state]. Opening C from there stores [A's state, B's state].
 */
internal fun openExploreAnimeDialog(
    model: MainViewModel,
    overlay: MutableState<OverlayState>,
    anime: ExploreAnime,
    previousAnime: ExploreAnime?
) {
    val currentState = overlay.value as? OverlayState.ExploreAnimeDialog
    // firstAnime stays the anime the chain began with; on a first open it is previousAnime when
    // one is given, otherwise anime itself.
    val firstAnime = currentState?.firstAnime ?: previousAnime ?: anime
    val isFirst = currentState == null
    // The list grows by the current dialog's state on every nested open and is empty on a first
    // open.
    val stateSnapshot = currentState?.let { it.previousStates + it } ?: emptyList()

    // Both sets of card bounds are cleared before the new dialog state is set.
    model.clearExploreAnimeCardBounds()
    model.clearHomeAnimeCardBounds()
    overlay.value = OverlayState.ExploreAnimeDialog(anime, firstAnime, isFirst, stateSnapshot)
}

/**
 * Routes a relation clicked inside an explore dialog. A non-null format outside the manga list
 * fetches the anime into the overlay; manga formats and a null format open a manga detail.
 * Example: TV or MOVIE takes the anime route, while NOVEL or null takes the manga route.
 */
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
    // In the anime route the relation is loaded into the overlay starting from this dialog's
    // state.
    if (relation.format != null && !mangaFormats.contains(relation.format)) {
        Log.d("RecClick", "OVERLAY relation -> anime route (format=${relation.format})")
        // The catch only covers starting the coroutine. launch returns at once, so anything thrown
        // inside the coroutine reaches the scope's handler instead of this toast.
        try {
            scope.launch {
                showRelationAnimeDetails(viewModel, relation, dialog, context, overlayState)
            }
        } catch (e: Exception) {
            context.toast("Error: ${e.message}")
        }
    } else {
        Log.d("RecClick", "OVERLAY relation -> manga route (format=${relation.format})")
        // AnimeRelation carries no count, so the manga opens with totalChapters 0. Recommendations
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
        // mangaNavState is reset only after the manga has been handed to onMangaClick.
        mangaNavState.value = false
    }
}

/**
 * Routes a recommendation card the same way as onOverlayRelationClick. The manga route takes
 * totalChapters from rec.episodes, or 0 when that is null.
 */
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

/**
 * Handles a relation click from the selected-anime detail. The anime route replaces selectedAnime
 * with the fetched anime and clears the home card bounds through the callback given to
 * openRelationAnime; manga formats and null open a manga detail with totalChapters 0.
 */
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
            // the launched fetch fails to find the anime.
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

/**
 * Handles a recommendation click from the selected-anime detail. The anime route fetches the
 * anime, keeps the old selection in previousAnime, sets the new one and passes the detail's
 * visibility to showAnimeDetail; any other format opens a manga detail.
 */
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
    // previousAnime takes the selected anime before the fetched one replaces it, unlike the relation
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

/**
 * Handles a relation click inside a manga detail. An anime relation is fetched and shown through
 * three setters: the selected anime, the manga detail's visibility and the anime detail's
 * visibility. A manga relation is pushed as a new manga detail with its chapter count, or 0 when
 * the count is unknown.
 */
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

/**
 * Handles media chosen from a character dialog. Anime formats load the anime into the overlay
 * starting from the character dialog's state; any other format, or null, closes every overlay
 * before opening the manga route and clears autoShowChapters.
 */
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
    // Example: format TV loads the anime, while MANGA or null take the manga branch.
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

/**
 * Routes a staff dialog's choice the same way as onCharacterDialogSearch, starting from the staff
 * dialog's state.
 */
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

/**
 * Handles a relation picked in the All Relations dialog. Anime formats load the anime into the
 * overlay from that dialog; manga formats close all overlays first and then open the manga detail
 * with the relation's title, cover, score and format.
 */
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

/**
 * Routes a recommendation picked in the All Recommendations dialog like onAnimeRelationClick; the
 * manga route takes its chapter count from rec.episodes, or 0 when that is null.
 */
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
    val mangaFormats = listOf("MANGA", "NOVEL", "ONE_SHOT", "DOUJIN", "MANHWA", "MANHUA")
    if (rec.format != null && rec.format !in mangaFormats) {
        scope.launch {
            showAllRecommendationsAnimeDetails(mainViewModel, rec, allRecsDialog, context, overlayState)
        }
    } else {
        overlayState.value = OverlayState.None
        onMediaClick(MangaMedia(
            id = rec.id, title = rec.title,
            coverImage = rec.cover, totalChapters = rec.episodes ?: 0,
            averageScore = rec.averageScore,
            format = rec.format
        ))
        autoShowChapters.value = false
    }
}

/**
 * Composes the search tab from the cached lists and connects its callbacks to the shared overlay
 * and add-modal state. Every cached State is read in this body, so a change to any of the lists
 * recomposes the pane.
 */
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
    val searchOffline = isOffline.value
    val popular = cachedSearchPopular.value
    val trending = cachedSearchTrending.value
    val seasonal = cachedSearchSeasonal.value
    val upcoming = cachedSearchUpcoming.value
    val top100 = cachedSearchTop100.value
    val localAnimeStatus by model.localAnimeStatus.collectAsState()
    // Holds the login provider itself, which is compared with MAL below.
    val isMalLoggedIn by model.loginProvider.collectAsState()
    val malProvider = LoginProvider.MAL
    // With MAL as provider, the ids come from the user's anime list instead of the given set
    val finalWishlistIds = if (isMalLoggedIn == malProvider) {
        // Example: with MAL active and a user list of ids 1, 5 and 9, those three ids decide the
        // wishlist markers and the wishlistIds argument is not used.
        cachedUserAnimeList.value.map { it.id }.toSet()
    } else {
        wishlistIds
    }
    // Any report through onHasUpdateChange hides the changelog, whatever value it carries. The add
    // modal targets the extensions page when no extension is installed, otherwise the stream page.
    // A manga click becomes a MangaMedia titled by its romaji title, then its English title, then
    // Unknown, with the largest cover available.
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
    // Only the most recently saved overlay is a candidate; an empty saved list or an empty stack
    // returns with nothing changed.
    val pending = overlays.value.lastOrNull() ?: return
    val parent = mediaStack.value.lastOrNull() ?: return
    // Restores only into an empty overlay slot and only when the saved overlay came from the manga
    // now on top. Example: with [AllRelations for manga 7] saved, manga 7 on top and no overlay
    // shown, AllRelations reopens and the saved list empties; with manga 3 on top, it stays saved.
    if (currentOverlay.value == MangaOverlay.None && pending.mangaId == parent.id) {
        Log.d("MangaNav", "restoreMangaOverlay: restoring ${pending::class.java.simpleName} for manga id=${pending.mangaId}")
        currentOverlay.value = pending
        // Dropping the entry makes each saved overlay reopen at most once.
        overlays.value = overlays.value.dropLast(1)
    }
}

/**
 * Hides an anime detail that was opened from a manga and, when this restores a saved overlay,
 * shows the manga grid again.
 */
internal fun dismissDetailedAnimeAndRestoreMangaGrid(
    detailVisible: MutableState<Boolean>,
    overlays: MutableState<List<MangaOverlay>>,
    mediaStack: MutableState<List<MangaMedia>>,
    currentOverlay: MutableState<MangaOverlay>,
    mangaGridVisible: MutableState<Boolean>
) {
    detailVisible.value = false
    // Comparing the saved list's size before and after shows whether restoreMangaOverlayIfPending
    // took an overlay; only then, and only with a manga still stacked, is the grid made visible.
    val beforeCount = overlays.value.size
    restoreMangaOverlayIfPending(overlays, mediaStack, currentOverlay)
    if (overlays.value.size < beforeCount && mediaStack.value.isNotEmpty()) {
        mangaGridVisible.value = true
    }
}

/**
 * Pushes m onto the manga stack and shows the detail; clearMangaDetail runs before the stack
 * changes, so the detail composed for m comes after the clear.
 */
internal fun openMangaDetail(
    model: MainViewModel,
    mediaStack: MutableState<List<MangaMedia>>,
    detailVisible: MutableState<Boolean>,
    m: MangaMedia
) {
    Log.d("MangaNav", "openMangaDetail PUSH: id=${m.id} title='${m.title}' stackDepth=${mediaStack.value.size} -> ${mediaStack.value.size + 1}")
    model.clearMangaDetail()
    mediaStack.value = mediaStack.value + m
    detailVisible.value = true
}

/**
 * Pops the top manga. When the stack empties, the detail is hidden and every saved overlay is
 * dropped, since no manga is left for them; otherwise the newly exposed manga gets back its saved
 * overlay if it was the last one saved. Example: with stack [A, B] and an overlay saved from A,
 * popping B shows A and reopens that overlay. Popping an empty stack only hides the detail.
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
    if (newStack.isEmpty()) {
        detailVisible.value = false
        overlays.value = emptyList()
    } else {
        restoreMangaOverlayIfPending(overlays, mediaStack, currentOverlay)
    }
    // Called in both branches, after the stack has changed.
    model.clearMangaDetail()
}

/**
 * Clears all manga navigation at once: the stack, detail and grid visibility, the current and
 * saved overlays, and then the view model's manga detail.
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

/**
 * Dismiss handler for the manga detail. It is ignored while the reader is open, because the reader
 * renders the manga on top of the stack and a pop would change it; otherwise it resets
 * mangaNavState and pops.
 */
internal fun onMangaDetailDismiss(
    media: MangaMedia,
    onNavigateBack: () -> Unit,
    isReaderOpen: MutableState<Boolean>,
    mangaNavState: MutableState<Boolean>
) {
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


/**
 * Back navigation from the manga detail, blocked in the same way while the reader is open.
 */
internal fun onMangaDetailNavigateBack(
    media: MangaMedia,
    onNavigateBack: () -> Unit,
    isReaderOpen: MutableState<Boolean>,
    mangaNavState: MutableState<Boolean>
) {
    if (isReaderOpen.value) {
        Log.d("MangaNav", "DETAIL onNavigateBack suppressed (id=${media.id}) — reader is open")
    } else {
        mangaNavState.value = false
        onNavigateBack()
    }
}


/**
 * Swipe-to-close from the manga detail, blocked in the same way while the reader is open.
 */
internal fun onMangaDetailSwipeToClose(
    media: MangaMedia,
    onNavigateBack: () -> Unit,
    isReaderOpen: MutableState<Boolean>,
    mangaNavState: MutableState<Boolean>
) {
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


/**
 * A null status is ignored; progress is passed on as given, null included.
 */
internal fun onMangaStatusChange(
    viewModel: MainViewModel,
    media: MangaMedia,
    status: String?,
    progress: Int?
) {
    if (status != null) {
        viewModel.updateMangaStatus(media.id, status, progress)
    }
}


/**
 * Passes the chapter number unchanged as the manga's progress.
 */
internal fun onMangaProgressChange(
    viewModel: MainViewModel,
    media: MangaMedia,
    chapter: Int
) {
    viewModel.updateMangaProgress(media.id, chapter)
}


/**
 * Stops tracking the manga, resets mangaNavState and pops its detail; the removal is requested
 * before the detail is popped.
 */
internal fun onMangaRemoveTracking(
    viewModel: MainViewModel,
    media: MangaMedia,
    onNavigateBack: () -> Unit,
    mangaNavState: MutableState<Boolean>
) {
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
    // Returns early when the reader is already closed, so a second close neither pops the stack
    // nor clears the detail again.
    if (!isReaderOpen.value) return
    Log.d("MangaNav", "READER onClose INVOKED — closing reader (manga.id=${detailManga.id}) autoShowChapters=${autoShowChapters.value} detailBehind=${isDetailBehind.value} stackDepth=${readerStack.value.size}")
    autoShowChapters.value = false
    isReaderOpen.value = false
    // The next reader then opens with a null initial page.
    readerProgress.value = null
    // With a detail behind the reader, the top manga stays on the stack, so that detail is what
    // the user sees after closing.
    if (!isDetailBehind.value) {
        readerStack.value = readerStack.value.dropLast(1)
        mainViewModel.clearMangaDetail()
    }
    // The next reader may be opened on its own (from the profile), with no detail behind it.
    isDetailBehind.value = false
}

/**
 * Renders MangaReaderScreen for the given manga at the chapter index held in readerIndex and the
 * page held in readerProgress. Its settings action closes the reader first and then opens Settings
 * on the reader tab.
 */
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
    // Rebuilt only when a different onClose is passed, so otherwise the reader keeps receiving the
    // same lambda.
    val onOpenSettings = remember(onClose) {
        {
            Log.d("MangaNav", "READER onOpenSettings — closing reader and opening Settings → Reader")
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

/**
 * Leaves the manga All Relations overlay for a clicked relation. The overlay is saved first under
 * its manga id, so restoreMangaOverlayIfPending can reopen it once that manga is on top again, and
 * then the slot is emptied. Anime formats load into the anime overlay by id; other formats push a
 * manga detail.
 */
internal fun onAllRelationsMangaRelation(
    parentAllRelations: MangaOverlay.AllRelations,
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
    // The saved entry copies the parent's manga id, which is later matched against the top of the
    // stack.
    overlays.value = (overlays.value + MangaOverlay.AllRelations(parentAllRelations.mangaId, parentAllRelations.mangaTitle))
    currentOverlayState.value = MangaOverlay.None
    if (relation.format != null && relation.format !in listOf("MANGA", "NOVEL", "ONE_SHOT", "DOUJIN", "MANHWA", "MANHUA")) {
        scope.launch {
            fetchAniListOverlay(mainViewModel, relation.id, context, overlayState)
        }
    } else {
        onMediaClick(MangaMedia(
            id = relation.id, title = relation.title,
            coverImage = relation.cover, totalChapters = relation.chapters ?: 0,
            averageScore = relation.averageScore,
            format = relation.format
        ))
        autoShowChapters.value = false
    }
}

/**
 * Saves the All Recommendations overlay in the same way, empties the slot and opens rec as a new
 * manga detail.
 */
internal fun onAllRecommendationsManga(
    parentAllRecs: MangaOverlay.AllRecommendations,
    onMediaClick: (MangaMedia) -> Unit,
    overlays: MutableState<List<MangaOverlay>>,
    overlay: MutableState<MangaOverlay>,
    autoShowChapters: MutableState<Boolean>,
    rec: MangaMedia
) {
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
    // The "View All" overlay drawn over the top manga; None draws nothing.
    val overlay = remember { mutableStateOf<MangaOverlay>(MangaOverlay.None) }
    // Overlays set aside when navigating away, newest last; each is restored only for the manga it
    // was opened from.
    val savedOverlays = remember { mutableStateOf(listOf<MangaOverlay>()) }
    // True when the reader was opened from the detail; it keeps the stack intact when the reader
    // closes.
    val isDetailBehind = remember { mutableStateOf(false) }
    // The page the reader opens at; null opens it without one.
    val readerProgress = remember { mutableStateOf<Float?>(null) }
    // With an empty stack nothing is composed; the state remembered above keeps its values across
    // this early return.
    val top = mangaStack.value.lastOrNull() ?: return
    val onMangaClick: (MangaMedia) -> Unit = { openMangaDetail(viewModel, mangaStack, showMangaDetail, it) }
    // Pushes and pops share one stack and one saved list, so going back from a pushed detail shows
    // the previous manga together with its saved overlay.
    val onNavigateBack = { popMangaDetail(viewModel, mangaStack, showMangaDetail, savedOverlays, overlay) }
    if (showMangaDetail.value) {
        // Each stack entry gets its own screen, so a pop back to the same manga loads it again.
        key(mangaStack.value.size) {
            // autoShowChapters is passed where the helpers expect mangaNavState, so each dismiss,
            // back, swipe or removal clears it.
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
    // Going back from a "View All" overlay only empties the slot; the detail below it stays.
    val onOverlayBack = { overlay.value = MangaOverlay.None }
    // Character and staff clicks in these overlays do nothing; recommendation and relation clicks
    // save the overlay before navigating.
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
    // The reader is drawn after the detail and the overlay, so it appears over both, and it always
    // shows the manga on top of the stack.
    if (isReaderOpen.value) {
        val onClose = { onReaderClose(top, viewModel, isReaderOpen, autoShowChapters, isDetailBehind, mangaStack, readerProgress) }
        readerContent(top, viewModel, true, onClose, readerIndex, readerProgress, showSettings, settingsTab)
    }
}

/**
 * Adds the dialog's anime to the list with the chosen status; a null status adds nothing.
 */
internal fun onAddToListOverlay(
    viewModel: MainViewModel,
    dialog: OverlayState.ExploreAnimeDialog,
        status: String?
) {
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

/**
 * Sets or clears the local status of the dialog's anime. Progress carries over from an existing
 * local entry, or is 0 when there is none. Example: an entry at episode 5 changed to COMPLETED
 * keeps progress 5, and a null action passes null as the entry.
 */
internal fun onStatusOverlay(
    dialog: OverlayState.ExploreAnimeDialog,
    viewModel: MainViewModel,
    localAnimeEntries: State<Map<Int, LocalAnimeEntry>>,
    action: String?
) {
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
        viewModel.setLocalAnimeStatus(dialog.anime.id, null)
    }
}

internal fun onClearStatusOverlay(
    viewModel: MainViewModel,
    dialog: OverlayState.ExploreAnimeDialog
) {
    viewModel.setLocalAnimeStatus(dialog.anime.id, null)
}

/**
 * Builds an ExploreAnime from the selected anime so it can be added with the status, mapping
 * totalEpisodes to episodes. A non-null status requires a selected anime, because each !! throws
 * on null.
 */
internal fun onAddExploreFromSelected(
    viewModel: MainViewModel,
    selectedAnime: MutableState<AnimeMedia?>,
    status: String?
) {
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

/**
 * Removes the selected anime from the list and closes its detail; a selected anime must be set.
 */
internal fun onRemoveSelected(
    viewModel: MainViewModel,
    selectedAnime: MutableState<AnimeMedia?>,
    showAnimeDetail: MutableState<Boolean>
) {
    viewModel.removeAnimeFromList(selectedAnime.value!!.id)
    showAnimeDetail.value = false
}

/**
 * Works like onStatusOverlay for the selected anime, keeping any existing local progress.
 */
internal fun onSelectedStatusChange(
    viewModel: MainViewModel,
    localAnimeEntries: State<Map<Int, LocalAnimeEntry>>,
    selectedAnime: MutableState<AnimeMedia?>,
    status: String?
) {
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

/**
 * Full-screen settings on the theme background. Each State is read during composition through the
 * read helpers, so a changed preference recomposes this content.
 */
@Composable
internal fun SettingsContent(
    model: MainViewModel,
    initialTab: String,
    isOled: State<Boolean>,
    disableMaterialColors: State<Boolean>,
    showStatusColors: State<Boolean>,
    preferEnglishTitles: State<Boolean>,
    readerMode: State<String>,
) {
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        SettingsScreen(
            model,
            readIsOled(isOled),
            readDisableMaterialColors(disableMaterialColors),
            readShowStatusColors(showStatusColors),
            readPreferEnglishTitles(preferEnglishTitles),
            readReaderMode(readerMode),
            initialTab,
        )
    }
}

/**
 * Each read helper returns its state's current value; a read inside a composable subscribes that
 * composable to the state.
 */
fun readIsOled(state: State<Boolean>): Boolean = state.value

fun readDisableMaterialColors(state: State<Boolean>): Boolean = state.value

fun readShowStatusColors(state: State<Boolean>): Boolean = state.value

fun readPreferEnglishTitles(state: State<Boolean>): Boolean = state.value

fun readReaderMode(state: State<String>): String = state.value

/**
 * The profile screen passes a favourite anime's id.
 */
internal fun launchFavoriteAnimeLoad(scope: CoroutineScope, model: MainViewModel, context: Context, navState: MutableState<MainNavTab>, id: Int) {
    scope.launch { loadProfileItem(model, id, context, navState) }
}

/**
 * Opens a profile anime (a favourite or a history entry) over the current tab: [id] is its AniList id, or its
 * MyAnimeList id for a MyAnimeList sign-in, which is looked up on AniList first.
 */
suspend fun loadProfileItem(model: MainViewModel, id: Int, context: Context, navState: MutableState<MainNavTab>) {
    // For a MyAnimeList sign-in the id is a MyAnimeList id and is looked up through
    // fetchDetailedAnimeDataByMalId; any other provider uses id as the AniList id. A failed lookup
    // yields null, and only a toast follows.
    val aniListId = if (model.loginProvider.value == LoginProvider.MAL) model.fetchDetailedAnimeDataByMalId(id)?.id else id
    if (aniListId == null) return context.toast("Anime not found")
    // The main screen opens the pending anime's overlay, as it does for a notification's.
    model.pendingNotificationAnime.value = aniListId.toString()
}

/**
 * Composes the profile with its navigation callbacks: a favourite anime loads in scope, and a
 * manga opens in the reader on top of the reader list.
 */
@Composable
internal fun AnimatedVisibilityScope.profilePane(
    model: MainViewModel,
    isOnline: Boolean,
    onAnimeClick: (Int) -> Unit,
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
        onFavoriteAnimeClick = { id: Int -> launchFavoriteAnimeLoad(scope, model, context, navState, id) },
        onMangaClick = { manga: MangaMedia ->
            if (entryDetailTitle.value != null) {
                // With an entry detail open, the click only raises the exit dialog and leaves the
                // reader list, index and origin flag unchanged.
                showExitDialog.value = true
            } else {
                // Marks the reader as opened from the profile and appends the manga. The index is
                // set to -1, the same value MangaScreens uses as its default, before the reader is
                // shown.
                mangaFromProfile.value = true
                mangaReaderList.value = mangaReaderList.value + manga
                mangaReaderIndex.intValue = -1
                showMangaReader.value = true
            }
        },
    )
}

/**
 * Home's info action opens the manga detail, with mangaFromProfile set to false first.
 */
internal fun openHomeMangaInfo(onMangaInfoClick: (MangaMedia) -> Unit, mangaFromProfile: MutableState<Boolean>, manga: MangaMedia) {
    Log.d("MangaNav", "HOME onMangaInfoClick: id=${manga.id} title='${manga.title}'")
    mangaFromProfile.value = false
    onMangaInfoClick(manga)
}

// Plays a video resolved by an extension; for dubbed streams, subtitles of a subbed variant are added afterwards
internal fun playExtensionVideo(
    model: MainViewModel,
    scope: CoroutineScope,
    streamError: MutableState<String?>,
    currentEpisodeNumber: MutableIntState,
    currentEpisodeTitle: MutableState<String?>,
    currentVideoUrl: MutableState<String?>,
    currentReferer: MutableState<String?>,
    currentSubtitleTracks: MutableState<List<Track>>,
    currentSubtitleUrl: MutableState<String?>,
    currentSourceName: MutableState<String>,
    currentServerName: MutableState<String?>,
    currentAudioType: MutableState<String?>,
    selectedAudioType: MutableState<String?>,
    preferredLanguage: State<String>,
    currentLanguage: MutableState<String?>,
    currentQualityOptions: MutableState<List<QualityOption>>,
    currentQuality: MutableState<String?>,
    currentServerIndex: MutableIntState,
    isTorrentStream: MutableState<Boolean>,
    currentOkHttpClient: MutableState<OkHttpClient?>,
    currentVideoHeaders: MutableState<Map<String, String>?>,
    serverList: MutableState<List<ServerInfo>>,
    showPlayer: MutableState<Boolean>,
    result: MainViewModel.ExtensionStreamResult,
    videoIndex: Int
) {
    Log.d(
        "Playback",
        "playExtensionVideo: url=${result.url.take(80)} client=${result.extensionClient != null} " +
            "referer='${result.referer.take(60)}' headers=${result.videoHeaders?.keys} videos=${result.videos.size}"
    )

    // Prefers the video whose URL the extension picked, otherwise the one at videoIndex; when
    // neither exists it returns without touching any state.
    val video = result.videos.find { it.videoUrl == result.url } ?: result.videos.getOrNull(videoIndex)
    if (video == null) {
        Log.w("Playback", "playExtensionVideo: no matching video found, returning early")
        return
    }
    Log.d("Playback", "playExtensionVideo: matched video ${video.videoUrl.take(80)}")

    // Any earlier error is cleared before the new episode's fields are set.
    streamError.value = null
    // Falls back to "Episode N" when the source gives no usable title.
    currentEpisodeTitle.value = sanitizeEpisodeTitle(result.episode?.name) ?: "Episode ${currentEpisodeNumber.intValue}"
    // An empty result URL falls back to the matched video's own URL.
    currentVideoUrl.value = result.url.ifEmpty { video.videoUrl }
    currentReferer.value = result.referer

    // Tracks are ordered with the default subtitle language in mind, and the first one becomes the
    // active subtitle; with no tracks it stays null.
    val tracks = sortSubtitleTracks(video.subtitleTracks, model.defaultSubtitleLang.value)
    currentSubtitleTracks.value = tracks
    currentSubtitleUrl.value = tracks.firstOrNull()?.url

    // The server name is the first hoster's name, else the source's name, else Extension.
    currentSourceName.value = result.source?.name ?: ""
    currentServerName.value = result.hosters?.firstOrNull()?.hosterName
        ?: currentSourceName.value.ifEmpty { "Extension" }

    // A stream counts as dubbed when its server or the video title mentions it
    currentAudioType.value = if (
        currentServerName.value?.contains("dub", ignoreCase = true) == true ||
        result.videoTitle.contains("dub", ignoreCase = true)
    ) "dub" else "sub"
    // Example: a server named "Dub-HD" makes both audio types dub, while "HD" with a video title
    // that does not mention dub makes them sub.
    selectedAudioType.value = currentAudioType.value
    currentLanguage.value = preferredLanguage.value
    currentQualityOptions.value = buildQualityOptions(result.videos)
    currentQuality.value = video.videoTitle
    // Every new episode starts on the first server and as a stream that is not a torrent.
    currentServerIndex.intValue = 0
    isTorrentStream.value = false
    // The extension's client and headers are kept for the cache factory that PlayerUi builds.
    currentOkHttpClient.value = result.extensionClient
    currentVideoHeaders.value = result.videoHeaders
    serverList.value = buildServerList(result.hosters)
    // Together with the URL set above, this lets EpisodePlayback switch from the episode sheet to
    // the player.
    showPlayer.value = true

    val src = result.source
    val ep = result.episode
    // Only dubbed streams with a known source and episode look up extra subtitles; the lookup runs
    // after the player is shown and may finish at any later time.
    if (currentAudioType.value == "dub" && src != null && ep != null) {
        scope.launch {
            val episodeVideos = withContext(Dispatchers.IO) {
                fetchEpisodeVideos(src, ep)
            }
            // The first choice is a video titled sub but not dub that has tracks, the second is
            // any video not titled dub that has tracks; if neither exists, nothing changes.
            val subVideo = episodeVideos.firstOrNull {
                it.videoTitle.contains("sub", ignoreCase = true) &&
                    !it.videoTitle.contains("dub", ignoreCase = true) &&
                    it.subtitleTracks.isNotEmpty()
            } ?: episodeVideos.firstOrNull {
                !it.videoTitle.contains("dub", ignoreCase = true) && it.subtitleTracks.isNotEmpty()
            }
            if (subVideo != null) {
                // Appended after the dub's own tracks, so those keep their places; the subtitle
                // URL is filled in only when the dub had none.
                currentSubtitleTracks.value = currentSubtitleTracks.value + subVideo.subtitleTracks
                if (currentSubtitleUrl.value == null) {
                    currentSubtitleUrl.value = currentSubtitleTracks.value.firstOrNull()?.url
                }
            }
        }
    }
}


/**
 * Plays the episode through the default extension package. The shown stream state is reset before
 * launching, so a failed load leaves no old videos or hosters behind. A successful result is
 * published to PlayerData and the state holders, and playExtensionVideo fills in the player
 * fields. An empty package instead sets isNoExtensionError, which EpisodePlayback shows as a
 * toast.
 */
private fun loadAndPlayEpisodeAniyomi(
    model: MainViewModel,
    scope: CoroutineScope,
    isExtensionFlow: MutableState<Boolean>,
    isLoadingStream: MutableState<Boolean>,
    extensionVideos: MutableState<List<Video>?>,
    extensionHosters: MutableState<List<Hoster>?>,
    pendingExtResult: MutableState<MainViewModel.ExtensionStreamResult?>,
    isStreamReady: MutableState<Boolean>,
    isResolvingSource: MutableState<Boolean>,
    context: Context,
    extensionSourcePackage: MutableState<String?>,
    extensionEpisodeNumber: MutableIntState,
    extensionEpisodeUrl: MutableState<String?>,
    streamError: MutableState<String?>,
    currentEpisode: MutableIntState,
    currentEpisodeTitle: MutableState<String?>,
    currentVideoUrl: MutableState<String?>,
    currentReferer: MutableState<String?>,
    currentSubtitleTracks: MutableState<List<Track>>,
    currentSubtitleUrl: MutableState<String?>,
    extensionName: MutableState<String>,
    currentServerName: MutableState<String?>,
    currentCategory: MutableState<String?>,
    requestedCategory: MutableState<String?>,
    preferredLanguage: State<String>,
    currentLanguage: MutableState<String?>,
    currentQualityOptions: MutableState<List<QualityOption>>,
    currentQuality: MutableState<String?>,
    currentServerIndex: MutableIntState,
    isTorrentStream: MutableState<Boolean>,
    extensionOkHttpClient: MutableState<OkHttpClient?>,
    extensionVideoHeaders: MutableState<Map<String, String>?>,
    extensionServers: MutableState<List<ServerInfo>>,
    showPlayer: MutableState<Boolean>,
    isAutoRefreshing: MutableState<Boolean>,
    isNoExtensionError: MutableState<Boolean>,
    media: AnimeMedia,
    episode: Int,
    isAutoRefresh: Boolean,
) {
    val pkg = model.defaultExtensionPackage.value
    if (pkg.isNotEmpty()) {
        isExtensionFlow.value = true
        isLoadingStream.value = true
        extensionVideos.value = null
        extensionHosters.value = null
        pendingExtResult.value = null
        isStreamReady.value = false
        isResolvingSource.value = false
        scope.launch {
            // Yields once before the extension call, letting other queued work on this dispatcher
            // run before the request starts.
            yield()
            val result = model.playEpisodeWithExtension(media, episode, pkg)
            // Stored even when it is null or empty, so pendingExtResult always holds the latest
            // attempt.
            pendingExtResult.value = result
            // Play straight away when the extension returned videos
            if (result != null && result.videos.isNotEmpty()) {
                extensionVideos.value = result.videos
                extensionHosters.value = result.hosters
                extensionSourcePackage.value = pkg
                extensionEpisodeNumber.intValue = episode
                // An episode without a URL is recorded as an empty string.
                extensionEpisodeUrl.value = result.episode?.url ?: ""
                // PlayerData receives the source, episode and hosters; handleExtensionServerChange
                // reads the source from there when switching servers.
                PlayerData.extensionSource = result.source
                PlayerData.extensionEpisode = result.episode
                PlayerData.allHosters = result.hosters ?: emptyList()
                playExtensionVideo(
                    model, scope, streamError, currentEpisode, currentEpisodeTitle, currentVideoUrl, currentReferer,
                    currentSubtitleTracks, currentSubtitleUrl, extensionName, currentServerName, currentCategory,
                    requestedCategory, preferredLanguage, currentLanguage, currentQualityOptions, currentQuality,
                    currentServerIndex, isTorrentStream, extensionOkHttpClient, extensionVideoHeaders, extensionServers,
                    showPlayer, result, 0,
                )
            } else {
                // A null result and a result with no videos both end here.
                streamError.value = "Extension stream not found: Ep $episode"
                context.toast("Extension failed for Ep $episode")
            }
            // The auto-refresh and loading flags are cleared after either outcome.
            if (isAutoRefresh) isAutoRefreshing.value = false
            isLoadingStream.value = false
        }
    } else {
        isNoExtensionError.value = true
    }
}


/**
 * Resolves the episode after the current one through the extension and stores it both as
 * cachedExtensionNext and in episodeCache. Magnet streaming, or no current anime, skips it. The
 * package is the one the current episode played from, else the default, and with neither nothing
 * is fetched. Unlike fetchAndCacheEpisode, it fetches even when the episode is already cached and
 * replaces the entry.
 */
private fun prefetchExtensionNextEpisode(
    model: MainViewModel, scope: CoroutineScope, currentAnime: MutableState<AnimeMedia?>,
    episodeCache: MutableMap<Int, MainViewModel.ExtensionStreamResult>,
    currentEpisode: MutableIntState, extensionSourcePackage: MutableState<String?>,
    cachedExtensionNext: MutableState<MainViewModel.ExtensionStreamResult?>
) {
    if (currentAnime.value == null || model.streamMethod.value == "magnet") return
    scope.launch {
        // Read when the coroutine runs: with episode 4 current, episode 5 is fetched.
        val nextEpisode = currentEpisode.intValue + 1
        val pkg = extensionSourcePackage.value.orEmpty().ifEmpty { model.defaultExtensionPackage.value }
        if (pkg.isEmpty()) return@launch
        val result = model.playEpisodeWithExtension(currentAnime.value!!, nextEpisode, pkg)
        if (result != null) {
            cachedExtensionNext.value = result
            episodeCache[nextEpisode] = result
        }
    }
}

/**
 * Switches to a listed server without a new request. The URL comes from the matching ServerInfo,
 * the category from the server name, and the headers from the stream entry with the same URL. An
 * unknown name is only logged. Example: a name containing DUB in any case sets the category to
 * dub, any other name sets sub.
 */
private fun handleTenseiServerChange(
    extensionServers: MutableState<List<ServerInfo>>,
    currentVideoUrl: MutableState<String?>,
    currentServerName: MutableState<String?>,
    currentCategory: MutableState<String?>,
    extensionStreamEntries: MutableState<List<StreamEntry>>,
    extensionVideoHeaders: MutableState<Map<String, String>?>,
    currentReferer: MutableState<String?>,
    episodeTrigger: MutableIntState,
    hosterName: String
) {
    android.util.Log.d("ServerSwitch", "handleTenseiServerChange: hosterName=$hosterName")
    val serverInfo = extensionServers.value.find { it.name == hosterName }
    android.util.Log.d(
        "ServerSwitch", "  serverInfo=${serverInfo?.name} url=${serverInfo?.url?.take(
            80
        )}"
    )
    if (serverInfo != null) {
        currentVideoUrl.value = serverInfo.url
        currentServerName.value = hosterName
        currentCategory.value = if (hosterName.contains("DUB", ignoreCase = true)) "dub" else "sub"
        val entry = extensionStreamEntries.value.find { it.url == serverInfo.url }
        android.util.Log.d(
            "ServerSwitch",
            "  streamEntry found=${entry != null} headers=${entry?.headers}"
        )
        if (entry != null) {
            extensionVideoHeaders.value = entry.headers
            // A missing Referer header becomes an empty referer.
            currentReferer.value = entry.headers["Referer"] ?: ""
        }
        android.util.Log.d(
            "ServerSwitch",
            "  setting currentVideoUrl=${serverInfo.url.take(80)} episodeTrigger++"
        )
        // Incremented only after every field for the new server has been set.
        episodeTrigger.intValue++
    } else {
        android.util.Log.w("ServerSwitch", "  serverInfo NOT found for name=$hosterName")
    }
}

/**
 * Fetches the chosen hoster's videos from the extension source, then sets the URL, referer,
 * subtitle, qualities, client and headers from the result. The category is dub when the hoster
 * name or the video title mentions dub. A failed fetch keeps the current stream and shows a toast;
 * the loading flag is cleared in both cases.
 */
private fun handleAniyomiServerChange(
    scope: CoroutineScope, model: MainViewModel, context: Context,
    isLoadingStream: MutableState<Boolean>, currentVideoUrl: MutableState<String?>,
    currentReferer: MutableState<String?>, currentSubtitleUrl: MutableState<String?>,
    currentServerName: MutableState<String?>, currentCategory: MutableState<String?>,
    currentQualityOptions: MutableState<List<QualityOption>>,
    currentQuality: MutableState<String?>, extensionOkHttpClient: MutableState<OkHttpClient?>,
    extensionVideoHeaders: MutableState<Map<String, String>?>,
    episodeTrigger: MutableIntState, hosterName: String, hoster: Hoster,
    source: AnimeCatalogueSource
) {
    scope.launch {
        isLoadingStream.value = true
        val result = model.fetchExtensionHosterVideos(source, hoster)
        if (result != null) {
            currentVideoUrl.value = result.url
            currentReferer.value = result.referer
            currentSubtitleUrl.value = result.subtitleUrl
            currentServerName.value = hosterName
            currentCategory.value =
                if (hosterName.contains("dub", ignoreCase = true) || result.videoTitle.contains(
                        "dub",
                        ignoreCase = true
                    )
                ) "dub" else "sub"
            currentQualityOptions.value = buildQualityOptions(result.videos)
            currentQuality.value = result.videoTitle
            extensionOkHttpClient.value = result.extensionClient
            extensionVideoHeaders.value = result.videoHeaders
            episodeTrigger.intValue++
        } else {
            context.toast("Failed to load $hosterName")
        }
        isLoadingStream.value = false
    }
}

/**
 * Chooses how to switch servers. A name missing from the extension hosters, or any switch while
 * PlayerData holds no extension source, goes through the direct list switch; otherwise the hoster
 * is fetched again from that source.
 */
private fun handleExtensionServerChange(
    extensionHosters: MutableState<List<Hoster>?>,
    extensionServers: MutableState<List<ServerInfo>>,
    currentVideoUrl: MutableState<String?>,
    currentServerName: MutableState<String?>,
    currentCategory: MutableState<String?>,
    extensionStreamEntries: MutableState<List<StreamEntry>>,
    extensionVideoHeaders: MutableState<Map<String, String>?>,
    currentReferer: MutableState<String?>,
    episodeTrigger: MutableIntState,
    scope: CoroutineScope, model: MainViewModel, context: Context,
    isLoadingStream: MutableState<Boolean>, currentSubtitleUrl: MutableState<String?>,
    currentQualityOptions: MutableState<List<QualityOption>>,
    currentQuality: MutableState<String?>, extensionOkHttpClient: MutableState<OkHttpClient?>,
    hosterName: String
) {
    android.util.Log.d("ServerSwitch", "handleExtensionServerChange: hosterName=$hosterName")
    android.util.Log.d("ServerSwitch", "  extensionHosters=${extensionHosters.value?.map { it.hosterName }}")
    android.util.Log.d("ServerSwitch", "  extensionServers=${extensionServers.value.map { it.name }}")
    android.util.Log.d("ServerSwitch", "  source=${PlayerData.extensionSource}")
    val hoster = extensionHosters.value?.find { it.hosterName == hosterName }
    if (hoster == null) {
        android.util.Log.w(
            "ServerSwitch",
            "  hoster not found in extensionHosters, attempting direct Tensei switch"
        )
        handleTenseiServerChange(
            extensionServers, currentVideoUrl, currentServerName, currentCategory,
            extensionStreamEntries, extensionVideoHeaders, currentReferer, episodeTrigger, hosterName
        )
        return
    }
    val source = PlayerData.extensionSource
    if (source == null) {
        handleTenseiServerChange(
            extensionServers, currentVideoUrl, currentServerName, currentCategory,
            extensionStreamEntries, extensionVideoHeaders, currentReferer, episodeTrigger, hosterName
        )
        return
    }
    handleAniyomiServerChange(
        scope, model, context, isLoadingStream, currentVideoUrl, currentReferer,
        currentSubtitleUrl, currentServerName, currentCategory, currentQualityOptions,
        currentQuality, extensionOkHttpClient, extensionVideoHeaders, episodeTrigger,
        hosterName, hoster, source
    )
}

/**
 * Called by the player with the watched percentage of the current episode; playEpisode in
 * EpisodePlayback resets progressSaved and prefetched for each new episode.
 */
internal fun onWatchProgress(
    model: MainViewModel,
    media: AnimeMedia,
    episodeCount: Int,
    currentEpisode: MutableIntState,
    prefetched: MutableState<Boolean>,
    scope: CoroutineScope,
    currentMedia: MutableState<AnimeMedia?>,
    episodeCache: MutableMap<Int, MainViewModel.ExtensionStreamResult>,
    extensionSourcePackage: MutableState<String?>,
    cachedExtensionNext: MutableState<MainViewModel.ExtensionStreamResult?>,
    progressSaved: MutableState<Boolean>,
    percent: Int,
) {
    // Progress is recorded once per episode, when percent reaches the tracking threshold, and only for
    // entries with a positive id. With a threshold of 80, 79 does nothing and 80 records.
    if (!progressSaved.value && percent >= model.trackingPercentage.value && media.id > 0) {
        progressSaved.value = true
        // Once the episode counts as watched, its saved playback position is cleared.
        model.updateAnimeProgress(media.id, currentEpisode.intValue)
        model.clearPlaybackPosition(media.id, currentEpisode.intValue)
        // The prefetched flag limits the next-episode prefetch to one start per episode. Episode
        // 12 of 12 never prefetches because the episode value is not below episodeCount.
        if (!prefetched.value && currentEpisode.intValue < episodeCount) {
            prefetched.value = true
            prefetchExtensionNextEpisode(
                model, scope, currentMedia, episodeCache, currentEpisode, extensionSourcePackage, cachedExtensionNext,
            )
        }
    }
}

/**
 * Builds the player's cache factory from the client and headers current at call time; missing
 * headers become an empty map.
 */
private fun createCacheDataSourceFactory(
    model: MainViewModel,
    httpClient: MutableState<OkHttpClient?>,
    headers: MutableState<Map<String, String>?>,
    referer: String,
): CacheDataSource.Factory = model.getCacheDataSourceFactory(referer, httpClient.value, headers.value.orEmpty())

/**
 * Drops every cached form of the current stream: the view model's entry for this anime, episode
 * and server, the anime's extension results, and the cached video data for the current URL when
 * one is set. With no current anime, nothing is dropped.
 */
private fun invalidateCurrentStreamCache(
    anime: MutableState<AnimeMedia?>,
    model: MainViewModel,
    episodeIndex: MutableIntState,
    serverName: MutableState<String?>,
    cachedVideoUrl: MutableState<String?>
) {
    val currentAnime = anime.value
    if (currentAnime != null) {
        model.invalidateStreamCache(currentAnime.id, episodeIndex.intValue, serverName.value)
        model.clearAnimeExtensionStreamCaches(currentAnime.id)
        cachedVideoUrl.value?.let { url ->
            model.removeFromVideoCache(url)
        }
    }
}

/**
 * A playback error drops the caches of the stream that is currently playing.
 */
private fun onPlaybackError(
    anime: MutableState<AnimeMedia?>,
    model: MainViewModel,
    episodeIndex: MutableIntState,
    serverName: MutableState<String?>,
    cachedVideoUrl: MutableState<String?>
) {
    invalidateCurrentStreamCache(anime, model, episodeIndex, serverName, cachedVideoUrl)
}

/**
 * Watch Now: the anime's episode sheet, and the player once an episode is played from it. Play loads the episode
 * through the default extension; closing the player (or back) resets the stream state and shows the sheet again.
 */
@Composable
internal fun EpisodePlayback(anime: AnimeMedia, viewModel: MainViewModel, onDismiss: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // All stream state is remembered here and written by the helpers it is passed to; PlayerUi
    // reads the same holders.
    val isExtensionFlow = remember { mutableStateOf(false) }
    val isLoadingStream = remember { mutableStateOf(false) }
    val extensionVideos = remember { mutableStateOf<List<Video>?>(null) }
    val extensionHosters = remember { mutableStateOf<List<Hoster>?>(null) }
    val pendingExtResult = remember { mutableStateOf<MainViewModel.ExtensionStreamResult?>(null) }
    val isStreamReady = remember { mutableStateOf(false) }
    val isResolvingSource = remember { mutableStateOf(false) }
    val extensionSourcePackage = remember { mutableStateOf<String?>(null) }
    val extensionEpisodeNumber = remember { mutableIntStateOf(0) }
    val extensionEpisodeUrl = remember { mutableStateOf<String?>(null) }
    val streamError = remember { mutableStateOf<String?>(null) }
    val currentMedia = remember { mutableStateOf<AnimeMedia?>(null) }
    val currentEpisode = remember { mutableIntStateOf(0) }
    val currentEpisodeTitle = remember { mutableStateOf<String?>(null) }
    val currentVideoUrl = remember { mutableStateOf<String?>(null) }
    val currentReferer = remember { mutableStateOf<String?>(null) }
    val currentSubtitleTracks = remember { mutableStateOf(emptyList<Track>()) }
    val currentSubtitleUrl = remember { mutableStateOf<String?>(null) }
    val extensionName = remember { mutableStateOf("") }
    val currentServerName = remember { mutableStateOf<String?>(null) }
    val currentCategory = remember { mutableStateOf<String?>(null) }
    val requestedCategory = remember { mutableStateOf<String?>(null) }
    val preferredLanguage = viewModel.defaultSubtitleLang.collectAsState()
    val currentLanguage = remember { mutableStateOf<String?>(null) }
    val currentQualityOptions = remember { mutableStateOf(emptyList<QualityOption>()) }
    val currentQuality = remember { mutableStateOf<String?>(null) }
    val currentServerIndex = remember { mutableIntStateOf(0) }
    val isTorrentStream = remember { mutableStateOf(false) }
    val extensionOkHttpClient = remember { mutableStateOf<OkHttpClient?>(null) }
    val extensionVideoHeaders = remember { mutableStateOf<Map<String, String>?>(null) }
    val extensionServers = remember { mutableStateOf(emptyList<ServerInfo>()) }
    val extensionStreamEntries = remember { mutableStateOf(emptyList<StreamEntry>()) }
    val showPlayer = remember { mutableStateOf(false) }
    val isAutoRefreshing = remember { mutableStateOf(false) }
    val isNoExtensionError = remember { mutableStateOf(false) }
    val playbackPosition = remember { mutableLongStateOf(0L) }
    val pendingResume = remember { mutableStateOf<Long?>(null) }
    val episodeTrigger = remember { mutableIntStateOf(0) }
    val progressSaved = remember { mutableStateOf(false) }
    val prefetched = remember { mutableStateOf(false) }
    // Keyed on anime.id, so a different anime starts with an empty cache of resolved episodes.
    val episodeCache = remember(anime.id) { mutableMapOf<Int, MainViewModel.ExtensionStreamResult>() }
    val cachedExtensionNext = remember { mutableStateOf<MainViewModel.ExtensionStreamResult?>(null) }
    val totalEpisodes = remember { mutableIntStateOf(0) }
    val torrentFileSize = remember { mutableLongStateOf(0L) }
    val torrentServer = remember { mutableStateOf<TorrentStreamServer?>(null) }
    val engineListener = remember { mutableStateOf<TorrentEngine.EngineListener?>(null) }
    // The torrent engine comes from the application object rather than from this composition.
    val engine = (context.applicationContext as TenseiApplication).torrentEngine
    // The episode whose download button opened the batch download.
    val downloadEpisode = remember { mutableStateOf<Int?>(null) }

    // The episode's saved position and its stream (the extension's, or the magnet provider's by the stream method);
    // the player shows once the stream is set.
    val playEpisode = { episode: Int ->
        progressSaved.value = false
        prefetched.value = false
        // No title is known yet: it is looked up (TMDB) before the stream.
        onPlayEpisodeClick(
            scope, isLoadingStream, viewModel, currentEpisodeTitle, isExtensionFlow, isNoExtensionError, isResolvingSource,
            isStreamReady, isAutoRefreshing, currentMedia, currentEpisode, totalEpisodes, streamError, extensionName,
            currentCategory, requestedCategory, preferredLanguage, currentLanguage, currentServerName, currentVideoUrl,
            currentReferer, currentSubtitleTracks, currentSubtitleUrl, currentQualityOptions, currentQuality,
            playbackPosition, torrentFileSize, pendingResume, showPlayer, currentServerIndex, isTorrentStream,
            extensionOkHttpClient, extensionVideoHeaders, extensionSourcePackage, extensionEpisodeNumber, extensionEpisodeUrl,
            extensionServers, extensionVideos, extensionHosters, pendingExtResult, torrentServer, engineListener,
            extensionStreamEntries, engine, context, anime, episode, null,
        )
    }
    // Shows a toast each time the flag changes to true.
    LaunchedEffect(isNoExtensionError.value) { if (isNoExtensionError.value) context.toast("No default extension") }
    // The sheet stays until the player is shown and has a URL, so an episode that is loading or
    // has failed keeps the sheet on screen.
    if (!showPlayer.value || currentVideoUrl.value == null) {
        EpisodeSelection(anime, viewModel, onPlayEpisode = playEpisode, onDownloadEpisode = { downloadEpisode.value = it }, onDismiss = onDismiss)
        // The download screen opens over the sheet for the chosen episode and clears the choice
        // when it closes.
        downloadEpisode.value?.let { EpisodeDownloadScreen(anime, viewModel, viewModel.isOled.value, it) { downloadEpisode.value = null } }
        return
    }
    // PlayerUi is reached only with a non-null URL, which its videoUrl!! relies on.
    PlayerUi(
        anime, viewModel, scope, context, currentEpisode, currentVideoUrl, currentReferer, currentSubtitleTracks,
        currentSubtitleUrl, currentQualityOptions, currentQuality, isLoadingStream, playbackPosition, pendingResume,
        extensionHosters, extensionServers, currentServerName, currentCategory, extensionStreamEntries,
        extensionVideoHeaders, episodeTrigger, extensionOkHttpClient, progressSaved, prefetched, episodeCache,
        extensionSourcePackage, cachedExtensionNext, currentMedia, streamError, showPlayer, pendingExtResult, playEpisode,
        torrentServer, engine, torrentFileSize,
    )
}

/**
 * Binds the stream state to PlayerScreen. The remembered callbacks read the state holders when
 * they are called, so they use the current episode, URL and headers without being rebuilt.
 */
@Composable
private fun PlayerUi(
    media: AnimeMedia,
    viewModel: MainViewModel,
    scope: CoroutineScope,
    context: Context,
    currentEpisode: MutableIntState,
    videoUrl: MutableState<String?>,
    referer: MutableState<String?>,
    subtitleTracks: MutableState<List<Track>>,
    subtitleUrl: MutableState<String?>,
    qualityOptions: MutableState<List<QualityOption>>,
    selectedQuality: MutableState<String?>,
    isLoadingStream: MutableState<Boolean>,
    playbackPosition: MutableLongState,
    resumePositionMs: MutableState<Long?>,
    hosters: MutableState<List<Hoster>?>,
    servers: MutableState<List<ServerInfo>>,
    selectedServerName: MutableState<String?>,
    currentCategory: MutableState<String?>,
    streamEntries: MutableState<List<StreamEntry>>,
    requestHeaders: MutableState<Map<String, String>?>,
    episodeTrigger: MutableIntState,
    httpClient: MutableState<OkHttpClient?>,
    progressSaved: MutableState<Boolean>,
    prefetched: MutableState<Boolean>,
    episodeCache: MutableMap<Int, MainViewModel.ExtensionStreamResult>,
    extensionSourcePackage: MutableState<String?>,
    cachedExtensionNext: MutableState<MainViewModel.ExtensionStreamResult?>,
    currentMedia: MutableState<AnimeMedia?>,
    playbackError: MutableState<String?>,
    showPlayer: MutableState<Boolean>,
    extensionResult: MutableState<MainViewModel.ExtensionStreamResult?>,
    playEpisode: (Int) -> Unit,
    torrentServer: MutableState<TorrentStreamServer?>,
    engine: TorrentEngine,
    torrentFileSize: MutableLongState,
) {
    // Uses the latest aired episode first, then the total, and 0 when both are unknown. Example:
    // with 24 episodes planned and 10 aired the value is 10, so Next stops after episode 10.
    val totalEpisodes = media.latestEpisode ?: media.totalEpisodes ?: 0
    val autoPlay by viewModel.autoPlayNextEpisode.collectAsState()
    val swipeVolume by viewModel.swipeVolume.collectAsState()
    val swipeBrightness by viewModel.swipeBrightness.collectAsState()
    val swipeSwap by viewModel.swipeSwap.collectAsState()
    // Saves against the episode that is current when the save happens, not when the lambda was
    // remembered.
    val onSavePosition = remember(viewModel, media) {
        { position: Long, duration: Long ->
            viewModel.savePlaybackPosition(media.id, currentEpisode.intValue, position, duration)
        }
    }
    // The first argument is ignored; the clear always uses this anime's id.
    val onClearPosition = remember(viewModel, media) {
        { _: Int, episode: Int -> viewModel.clearPlaybackPosition(media.id, episode) }
    }
    // Progress is written once per episode, at the tracking percentage.
    val onProgressUpdate = remember(viewModel, media) {
        { percent: Int ->
            onWatchProgress(
                viewModel, media, totalEpisodes, currentEpisode, prefetched, scope, currentMedia, episodeCache,
                extensionSourcePackage, cachedExtensionNext, progressSaved, percent,
            )
        }
    }
    // Works on currentMedia rather than media, and drops nothing while currentMedia is null.
    val onInvalidateCurrentCache = remember(viewModel) {
        { onPlaybackError(currentMedia, viewModel, currentEpisode, selectedServerName, videoUrl) }
    }
    // Reloads the current episode unless a load is already running
    val onRetry = remember(viewModel) {
        { if (!isLoadingStream.value) playEpisode(currentEpisode.intValue) }
    }
    // The URL argument is ignored; the factory uses the current client, headers and referer.
    val cacheFactoryProvider = remember(viewModel) {
        { _: String -> createCacheDataSourceFactory(viewModel, httpClient, requestHeaders, referer.value.orEmpty()) }
    }
    // Resets the player state when the player is closed
    val onClose = remember {
        {
            // Hiding the player and clearing the URL brings EpisodePlayback back to the episode
            // sheet; PlayerData is cleared too, so a later server switch does not use this
            // episode's source.
            showPlayer.value = false
            videoUrl.value = null
            resumePositionMs.value = null
            httpClient.value = null
            requestHeaders.value = emptyMap()
            hosters.value = null
            servers.value = emptyList()
            streamEntries.value = emptyList()
            extensionResult.value = null
            PlayerData.extensionSource = null
            PlayerData.extensionEpisode = null
            PlayerData.allHosters = emptyList()
        }
    }
    // Remembered per scope, view model and context; each call passes the current state holders
    // through to handleExtensionServerChange.
    val onServerChange = remember(scope, viewModel, context) {
        { hosterName: String ->
            handleExtensionServerChange(
                hosters, servers, videoUrl, selectedServerName, currentCategory, streamEntries, requestHeaders, referer,
                episodeTrigger, scope, viewModel, context, isLoadingStream, subtitleUrl, qualityOptions, selectedQuality,
                httpClient, hosterName,
            )
        }
    }
    // Manual prefetch from the player, using the same helper as the automatic prefetch in
    // onWatchProgress.
    val onPrefetchNext = remember(viewModel, scope) {
        {
            prefetchExtensionNextEpisode(
                viewModel, scope, currentMedia, episodeCache, currentEpisode, extensionSourcePackage, cachedExtensionNext
            )
        }
    }

    // The torrent's download as the engine reports it each second while a torrent streams.
    val statusText = remember { mutableStateOf("") }
    val bufferedPercent = remember { mutableIntStateOf(0) }
    val peerCount = remember { mutableIntStateOf(0) }
    val totalSeeders = remember { mutableIntStateOf(0) }
    val downloadSpeed = remember { mutableIntStateOf(0) }
    // The listener exists only while a torrent server is set; when the server is cleared or the
    // engine changes, onDispose removes it.
    if (torrentServer.value != null) DisposableEffect(engine) {
        val listener = object : TorrentEngine.EngineListener {
            override fun onMetadataReceived(meta: TorrentMeta) {}
            override fun onError(message: String) { statusText.value = message }
            override fun onProgress(downloaded: Long, total: Long) {
                // Example: 50 MB downloaded of 200 MB gives 25 percent and Downloading, while
                // equal values give 100 and Downloaded. An unknown total of 0 shows 0 percent.
                statusText.value = if (downloaded < total) "Downloading" else "Downloaded"
                bufferedPercent.intValue = if (total > 0) (downloaded * 100 / total).toInt() else 0
                // Peer, seeder and speed figures are read from the engine on every progress call.
                peerCount.intValue = engine.peerCount
                totalSeeders.intValue = engine.seederCount
                downloadSpeed.intValue = engine.downloadSpeed
            }
            override fun onFinished() {}
        }
        engine.addListener(listener)
        onDispose { engine.removeListener(listener) }
    }
    // The engine's current file index names the torrent file shown and is passed on to the player.
    val fileIndex = engine.currentFileIndex

    // Example for the episode bounds: with 12 episodes, episode 1 has no Previous, while episode
    // 12 has no Next and counts as latest; with 0 known episodes there is no Next and no episode
    // is latest. Leechers are peers minus seeders, so 10 peers with 4 seeders gives 6. The file
    // name is the part of the save path after its last separator, or empty when the engine has no
    // path.
    PlayerScreen(
        videoUrl = videoUrl.value!!,
        referer = referer.value.orEmpty(),
        subtitleUrl = subtitleUrl.value,
        subtitleTracks = subtitleTracks.value,
        currentEpisode = currentEpisode.intValue,
        animeName = media.title,
        animeId = media.id,
        malId = media.malId ?: 0,
        animeYear = media.year,
        autoPlayNextEpisode = autoPlay,
        qualityOptions = qualityOptions.value,
        currentQuality = selectedQuality.value.orEmpty(),
        isLoading = isLoadingStream.value,
        savedPosition = playbackPosition.longValue,
        pendingSeekPosition = resumePositionMs.value,
        onResumeActionComplete = { resumePositionMs.value = it },
        isLatestEpisode = totalEpisodes in 1..currentEpisode.intValue,
        autoSkip = false,
        onSavePosition = onSavePosition,
        onClearPlaybackPosition = onClearPosition,
        onPreviousEpisode = if (currentEpisode.intValue > 1) { { playEpisode(currentEpisode.intValue - 1) } } else null,
        onNextEpisode = if (currentEpisode.intValue < totalEpisodes) { { playEpisode(currentEpisode.intValue + 1) } } else null,
        onProgressUpdate = onProgressUpdate,
        onInvalidateStreamCache = onInvalidateCurrentCache,
        onRefreshStream = onRetry,
        cacheFactoryProvider = cacheFactoryProvider,
        onClose = onClose,
        extensionServers = servers.value,
        currentServerName = selectedServerName.value.orEmpty(),
        onExtensionServerChange = onServerChange,
        onPrefetchNext = onPrefetchNext,
        // A seek in a torrent stream moves the download on to the pieces at the new position.
        isTorrentStream = torrentServer.value != null,
        onTorrentSeek = { positionMs, durationMs -> onTorrentSeek(engine, torrentFileSize, positionMs, durationMs) },
        statusText = statusText.value,
        bufferedPercent = bufferedPercent.intValue,
        peerCount = peerCount.intValue,
        torrentFileName = engine.getFileSavePath(fileIndex)?.substringAfterLast(File.separator).orEmpty(),
        totalSeeders = totalSeeders.intValue,
        leechers = peerCount.intValue - totalSeeders.intValue,
        fileIndex = fileIndex,
        downloadSpeed = downloadSpeed.intValue,
        swipeVolume = swipeVolume,
        swipeBrightness = swipeBrightness,
        swipeSwap = swipeSwap,
        onSwipeVolumeChange = { viewModel.setSwipeVolume(it) },
        onSwipeBrightnessChange = { viewModel.setSwipeBrightness(it) },
        onSwipeSwapChange = { viewModel.setSwipeSwap(it) },
        onAutoPlayNextEpisodeChange = { viewModel.setAutoPlayNextEpisode(it) },
        onPrefetchAdjacent = {
            fetchAndCacheEpisode(viewModel, scope, currentMedia, extensionSourcePackage, episodeCache, currentEpisode.intValue + 1)
        },
        // The extension plays the category it resolved, so its stream is never a fallback for another one.
        isFallbackStream = false,
        requestedCategory = currentCategory.value.orEmpty(),
    )
}

/**
 * Closes the dialog before handing the release to the update view model's download.
 */
internal fun downloadUpdate(model: UpdateViewModel, release: GitHubRelease, showUpdateDialog: MutableState<Boolean>) {
    showUpdateDialog.value = false
    model.setReleaseAndDownload(release)
}

/**
 * Both the label and the settings tab depend on whether any extension is installed: with none the
 * button goes to the extensions tab, otherwise to stream settings. The source prompt and any
 * overlay are closed first.
 */
@Composable
internal fun extensionsButton(
    extensionsState: State<ExtensionsUiState>,
    showSourcePrompt: MutableState<Boolean>,
    overlayState: MutableState<OverlayState>,
    showSettings: MutableState<Boolean>,
    settingsTab: MutableState<String>
) {
    // The state is read when the button is clicked, so the tab follows the extensions list at that
    // moment.
    val onClick = remember(extensionsState) {
        {
            showSourcePrompt.value = false
            overlayState.value = OverlayState.None
            showSettings.value = true
            settingsTab.value = if (extensionsState.value.extensions.isEmpty()) "extensions" else "stream"
        }
    }
    TextButton(onClick = onClick) {
        Text(if (extensionsState.value.extensions.isEmpty()) "Go to Extensions" else "Go to Stream Settings")
    }
}

/**
 * Closes only the source prompt.
 */
@Composable
internal fun closeButton(showSourcePrompt: MutableState<Boolean>) {
    val onClick = remember {
        {
            showSourcePrompt.value = false
        }
    }
    TextButton(onClick = onClick) {
        Text("Close")
    }
}

/**
 * Opens a profile history entry's anime. The load runs in the caller's scope, so cancelling that scope also
 * cancels the load.
 */
internal fun launchHistoryAnimeLoad(scope: CoroutineScope, model: MainViewModel, context: Context, navState: MutableState<MainNavTab>, id: Int) {
    scope.launch { loadProfileItem(model, id, context, navState) }
}

/**
 * Hides the prompt and marks a switch to reader mode as pending.
 */
@Composable
internal fun switchToReaderButton(
    promptVisible: MutableState<Boolean>,
    switchPending: MutableState<Boolean>,
    targetMode: MutableState<String>
): Unit = TextButton(
    onClick = {
        promptVisible.value = false
        switchPending.value = true
        targetMode.value = "reader"
    }
) {
    Text("Reader")
}

@Composable
internal fun closeSwitchPromptButton(promptVisible: MutableState<Boolean>): Unit = TextButton(
    onClick = { promptVisible.value = false }
) {
    Text("Close")
}

/**
 * Resolves one episode through the extension into episodeCache unless it is already cached; the
 * player calls it for the episode after the current one. Magnet streaming, no current anime, or no
 * package (current, else default) skips it. The cache check runs inside the coroutine, so an
 * earlier fetch that has already stored the episode stops this one.
 */
private fun fetchAndCacheEpisode(
    model: MainViewModel, scope: CoroutineScope, currentAnime: MutableState<AnimeMedia?>,
    extensionSourcePackage: MutableState<String?>,
    episodeCache: MutableMap<Int, MainViewModel.ExtensionStreamResult>,
    episode: Int
) {
    if (currentAnime.value == null || model.streamMethod.value == "magnet") return
    val pkg = extensionSourcePackage.value.orEmpty().ifEmpty { model.defaultExtensionPackage.value }
    if (pkg.isEmpty()) return
    scope.launch {
        if (episodeCache.containsKey(episode)) return@launch
        val result = model.playEpisodeWithExtension(currentAnime.value!!, episode, pkg)
        if (result != null) {
            episodeCache[episode] = result
        }
    }
}

/**
 * Starts playback of episode ep. It either resolves the source in a coroutine or hands a cached
 * file straight to playSelectedEpisode. All player and torrent state is passed in as Compose state
 * holders and written by the callees.
 */
private fun onPlayEpisodeClick(
    scope: CoroutineScope,
    episodeLoading: MutableState<Boolean>,
    viewModel: MainViewModel,
    currentPlaybackTitle: MutableState<String?>,
    isExtensionFlow: MutableState<Boolean>,
    isNoExtensionError: MutableState<Boolean>,
    isResolvingSource: MutableState<Boolean>,
    isStreamReady: MutableState<Boolean>,
    isAutoRefreshing: MutableState<Boolean>,
    currentMedia: MutableState<AnimeMedia?>,
    currentEpisode: MutableIntState,
    totalEpisodes: MutableIntState,
    streamError: MutableState<String?>,
    extensionName: MutableState<String>,
    currentCategory: MutableState<String?>,
    requestedCategory: MutableState<String?>,
    preferredLanguage: State<String>,
    currentLanguage: MutableState<String?>,
    currentServerName: MutableState<String?>,
    currentVideoUrl: MutableState<String?>,
    currentReferer: MutableState<String?>,
    currentSubtitleTracks: MutableState<List<Track>>,
    currentSubtitleUrl: MutableState<String?>,
    currentQualityOptions: MutableState<List<QualityOption>>,
    currentQuality: MutableState<String?>,
    playbackPosition: MutableLongState,
    torrentFileSize: MutableLongState,
    pendingResume: MutableState<Long?>,
    showPlayer: MutableState<Boolean>,
    currentServerIndex: MutableIntState,
    isTorrentStream: MutableState<Boolean>,
    extensionOkHttpClient: MutableState<OkHttpClient?>,
    extensionVideoHeaders: MutableState<Map<String, String>?>,
    extensionSourcePackage: MutableState<String?>,
    extensionEpisodeNumber: MutableIntState,
    extensionEpisodeUrl: MutableState<String?>,
    extensionServers: MutableState<List<ServerInfo>>,
    extensionVideos: MutableState<List<Video>?>,
    extensionHosters: MutableState<List<Hoster>?>,
    pendingExtResult: MutableState<MainViewModel.ExtensionStreamResult?>,
    torrentServer: MutableState<TorrentStreamServer?>,
    engineListener: MutableState<TorrentEngine.EngineListener?>,
    torrentStreamEntries: MutableState<List<StreamEntry>>,
    engine: TorrentEngine,
    context: Context,
    anime: AnimeMedia,
    ep: Int,
    cachedFile: String?
) {
    // With no cached file, the loading flag is raised before the coroutine starts, so the UI shows
    // loading right away. loadEpisodeTitleAndPlay receives the same flag and is left to clear it.
    if (cachedFile == null) {
        episodeLoading.value = true
        scope.launch {
            loadEpisodeTitleAndPlay(
                anime, ep, viewModel, currentPlaybackTitle, episodeLoading, isExtensionFlow, isNoExtensionError,
                isResolvingSource, isStreamReady, isAutoRefreshing, currentMedia, currentEpisode, totalEpisodes,
                streamError, extensionName, currentCategory, requestedCategory, preferredLanguage, currentLanguage,
                currentServerName, currentVideoUrl, currentReferer, currentSubtitleTracks, currentSubtitleUrl,
                currentQualityOptions, currentQuality, playbackPosition, torrentFileSize, pendingResume, showPlayer,
                currentServerIndex, isTorrentStream, extensionOkHttpClient, extensionVideoHeaders,
                extensionSourcePackage, extensionEpisodeNumber, extensionEpisodeUrl, extensionServers, extensionVideos,
                extensionHosters, pendingExtResult, torrentServer, engineListener, torrentStreamEntries, engine,
                context, scope,
            )
        }
    } else {
        // A cached file name becomes the title when it sanitizes to a usable one, otherwise
        // "Episode N"; playback then starts without a coroutine here.
        val cachedTitle = sanitizeEpisodeTitle(cachedFile)
        currentPlaybackTitle.value = if (cachedTitle == null) "Episode $ep" else cachedTitle
        playSelectedEpisode(
            anime, viewModel, episodeLoading, isExtensionFlow, isNoExtensionError, isResolvingSource, isStreamReady,
            isAutoRefreshing, currentMedia, currentEpisode, totalEpisodes, streamError, extensionName, currentCategory,
            requestedCategory, preferredLanguage, currentLanguage, currentServerName, currentVideoUrl, currentReferer,
            currentSubtitleTracks, currentSubtitleUrl, currentQualityOptions, currentQuality, currentPlaybackTitle,
            playbackPosition, torrentFileSize, pendingResume, showPlayer, currentServerIndex, isTorrentStream,
            extensionOkHttpClient, extensionVideoHeaders, extensionSourcePackage, extensionEpisodeNumber,
            extensionEpisodeUrl, extensionServers, extensionVideos, extensionHosters, pendingExtResult, torrentServer,
            engineListener, torrentStreamEntries, engine, context, scope, ep,
        )
    }
}

/**
 * Plays episode index of media through loadAndPlayEpisode.
 */
internal fun playSelectedEpisode(
    media: AnimeMedia,
    model: MainViewModel,
    isLoadingStream: MutableState<Boolean>,
    isExtensionFlow: MutableState<Boolean>,
    isNoExtensionError: MutableState<Boolean>,
    isResolvingSource: MutableState<Boolean>,
    isStreamReady: MutableState<Boolean>,
    isAutoRefreshing: MutableState<Boolean>,
    currentMedia: MutableState<AnimeMedia?>,
    currentEpisode: MutableIntState,
    totalEpisodes: MutableIntState,
    streamError: MutableState<String?>,
    extensionName: MutableState<String>,
    currentCategory: MutableState<String?>,
    requestedCategory: MutableState<String?>,
    preferredLanguage: State<String>,
    currentLanguage: MutableState<String?>,
    currentServerName: MutableState<String?>,
    currentVideoUrl: MutableState<String?>,
    currentReferer: MutableState<String?>,
    currentSubtitleTracks: MutableState<List<Track>>,
    currentSubtitleUrl: MutableState<String?>,
    currentQualityOptions: MutableState<List<QualityOption>>,
    currentQuality: MutableState<String?>,
    currentEpisodeTitle: MutableState<String?>,
    playbackPosition: MutableLongState,
    torrentFileSize: MutableLongState,
    pendingResume: MutableState<Long?>,
    showPlayer: MutableState<Boolean>,
    currentServerIndex: MutableIntState,
    isTorrentStream: MutableState<Boolean>,
    extensionOkHttpClient: MutableState<OkHttpClient?>,
    extensionVideoHeaders: MutableState<Map<String, String>?>,
    extensionSourcePackage: MutableState<String?>,
    extensionEpisodeNumber: MutableIntState,
    extensionEpisodeUrl: MutableState<String?>,
    extensionServers: MutableState<List<ServerInfo>>,
    extensionVideos: MutableState<List<Video>?>,
    extensionHosters: MutableState<List<Hoster>?>,
    pendingExtResult: MutableState<MainViewModel.ExtensionStreamResult?>,
    torrentServer: MutableState<TorrentStreamServer?>,
    engineListener: MutableState<TorrentEngine.EngineListener?>,
    torrentStreamEntries: MutableState<List<StreamEntry>>,
    engine: TorrentEngine,
    context: Context,
    scope: CoroutineScope,
    index: Int,
) {
    // Always a manual load, because isAutoRefresh keeps its default of false.
    loadAndPlayEpisode(
        model, isLoadingStream, isExtensionFlow, isNoExtensionError, isResolvingSource, isStreamReady, isAutoRefreshing,
        currentMedia, currentEpisode, totalEpisodes, streamError, extensionName, currentCategory, requestedCategory,
        preferredLanguage, currentLanguage, currentServerName, currentVideoUrl, currentReferer, currentSubtitleTracks,
        currentSubtitleUrl, currentQualityOptions, currentQuality, currentEpisodeTitle, playbackPosition,
        torrentFileSize, pendingResume, showPlayer, currentServerIndex, isTorrentStream, extensionOkHttpClient,
        extensionVideoHeaders, extensionSourcePackage, extensionEpisodeNumber, extensionEpisodeUrl, extensionServers,
        extensionVideos, extensionHosters, pendingExtResult, torrentServer, engineListener, torrentStreamEntries,
        engine, context, scope, media, index,
    )
}

/**
 * The first step of every episode load: records the anime, the episode and its saved position,
 * then branches on the stream method, sending magnet to the torrent path and any other method to
 * the extension path.
 */
private fun loadAndPlayEpisode(
    model: MainViewModel,
    isLoadingStream: MutableState<Boolean>,
    isExtensionFlow: MutableState<Boolean>,
    isNoExtensionError: MutableState<Boolean>,
    isResolvingSource: MutableState<Boolean>,
    isStreamReady: MutableState<Boolean>,
    isAutoRefreshing: MutableState<Boolean>,
    currentMedia: MutableState<AnimeMedia?>,
    currentEpisode: MutableIntState,
    totalEpisodes: MutableIntState,
    streamError: MutableState<String?>,
    extensionName: MutableState<String>,
    currentCategory: MutableState<String?>,
    requestedCategory: MutableState<String?>,
    preferredLanguage: State<String>,
    currentLanguage: MutableState<String?>,
    currentServerName: MutableState<String?>,
    currentVideoUrl: MutableState<String?>,
    currentReferer: MutableState<String?>,
    currentSubtitleTracks: MutableState<List<Track>>,
    currentSubtitleUrl: MutableState<String?>,
    currentQualityOptions: MutableState<List<QualityOption>>,
    currentQuality: MutableState<String?>,
    currentEpisodeTitle: MutableState<String?>,
    playbackPosition: MutableLongState,
    torrentFileSize: MutableLongState,
    pendingResume: MutableState<Long?>,
    showPlayer: MutableState<Boolean>,
    currentServerIndex: MutableIntState,
    isTorrentStream: MutableState<Boolean>,
    extensionOkHttpClient: MutableState<OkHttpClient?>,
    extensionVideoHeaders: MutableState<Map<String, String>?>,
    extensionSourcePackage: MutableState<String?>,
    extensionEpisodeNumber: MutableIntState,
    extensionEpisodeUrl: MutableState<String?>,
    extensionServers: MutableState<List<ServerInfo>>,
    extensionVideos: MutableState<List<Video>?>,
    extensionHosters: MutableState<List<Hoster>?>,
    pendingExtResult: MutableState<MainViewModel.ExtensionStreamResult?>,
    torrentServer: MutableState<TorrentStreamServer?>,
    engineListener: MutableState<TorrentEngine.EngineListener?>,
    torrentStreamEntries: MutableState<List<StreamEntry>>,
    engine: TorrentEngine,
    context: Context,
    scope: CoroutineScope,
    media: AnimeMedia,
    episode: Int,
    isAutoRefresh: Boolean = false,
) {
    val method = model.streamMethod.value
    Log.d("Playback", "loadAndPlayEpisode: anime=${media.id} ep=$episode method=$method autoRefresh=$isAutoRefresh")
    // A manual load drops any auto-refresh state and any pending resume seek; an auto refresh
    // keeps both.
    if (!isAutoRefresh) {
        isAutoRefreshing.value = false
        pendingResume.value = null
    }
    currentMedia.value = media
    currentEpisode.intValue = episode
    // This count uses totalEpisodes only, while PlayerUi prefers latestEpisode.
    totalEpisodes.intValue = media.totalEpisodes ?: 0
    streamError.value = null
    // The saved position is looked up before the stream, so it is already set when the player
    // shows.
    playbackPosition.longValue = model.getPlaybackPosition(media.id, episode)
    // A manual load hides the player, which brings back the episode sheet until the new stream
    // sets showPlayer again; an auto refresh keeps the player on screen.
    if (!isAutoRefresh) {
        showPlayer.value = false
    }

    if (method == "magnet") {
        loadAndPlayEpisodeTensei(
            scope                  = scope,
            isAutoRefreshing       = isAutoRefreshing,
            isExtensionFlow        = isExtensionFlow,
            isLoadingStream        = isLoadingStream,
            viewModel              = model,
            context                = context,
            torrentStreamServer    = torrentServer,
            engine                 = engine,
            streamError            = streamError,
            currentTorrentListener = engineListener,
            currentVideoUrl        = currentVideoUrl,
            currentReferer         = currentReferer,
            currentEpisodeTitle    = currentEpisodeTitle,
            currentSubtitleTracks  = currentSubtitleTracks,
            currentSubtitleUrl     = currentSubtitleUrl,
            currentQualityOptions  = currentQualityOptions,
            currentQuality         = currentQuality,
            currentServerName      = currentServerName,
            currentServerIndex     = currentServerIndex,
            currentTorrentFileSize = torrentFileSize,
            showPlayer             = showPlayer,
            currentCategory        = currentCategory,
            extensionVideoHeaders  = extensionVideoHeaders,
            extensionOkHttpClient  = extensionOkHttpClient,
            extensionHosters       = extensionHosters,
            extensionServers       = extensionServers,
            extensionStreamEntries = torrentStreamEntries,
            media                  = media,
            episode                = episode,
            isAutoRefresh          = isAutoRefresh,
        )
        return
    }

    // Extension flow
    loadAndPlayEpisodeAniyomi(
        model                 = model,
        scope                 = scope,
        isExtensionFlow       = isExtensionFlow,
        isLoadingStream       = isLoadingStream,
        extensionVideos       = extensionVideos,
        extensionHosters      = extensionHosters,
        pendingExtResult      = pendingExtResult,
        isStreamReady         = isStreamReady,
        isResolvingSource     = isResolvingSource,
        context               = context,
        extensionSourcePackage = extensionSourcePackage,
        extensionEpisodeNumber = extensionEpisodeNumber,
        extensionEpisodeUrl   = extensionEpisodeUrl,
        streamError           = streamError,
        currentEpisode        = currentEpisode,
        currentEpisodeTitle   = currentEpisodeTitle,
        currentVideoUrl       = currentVideoUrl,
        currentReferer        = currentReferer,
        currentSubtitleTracks = currentSubtitleTracks,
        currentSubtitleUrl    = currentSubtitleUrl,
        extensionName         = extensionName,
        currentServerName     = currentServerName,
        currentCategory       = currentCategory,
        requestedCategory     = requestedCategory,
        preferredLanguage     = preferredLanguage,
        currentLanguage       = currentLanguage,
        currentQualityOptions = currentQualityOptions,
        currentQuality        = currentQuality,
        currentServerIndex    = currentServerIndex,
        isTorrentStream       = isTorrentStream,
        extensionOkHttpClient = extensionOkHttpClient,
        extensionVideoHeaders = extensionVideoHeaders,
        extensionServers      = extensionServers,
        showPlayer            = showPlayer,
        isAutoRefreshing      = isAutoRefreshing,
        isNoExtensionError    = isNoExtensionError,
        media                 = media,
        episode               = episode,
        isAutoRefresh         = isAutoRefresh,
    )
}

/**
 * Looks up the episode's title in the cached TMDB episodes first, then fetches them. Example: a
 * cached list with a title for episode 3 returns that title, sanitized; a blank or missing cached
 * title falls through to the fetch; a fetch error or no match gives "Episode 3".
 */
internal suspend fun getTmdbEpisodeTitle(
    model: MainViewModel,
    media: AnimeMedia,
    episode: Int,
): String {
    model.getCachedTmdbEpisodes(media.id)?.let { cached ->
        val title = cached.firstOrNull { it.episode == episode }?.title?.takeIf { it.isNotEmpty() }
        if (title != null) return sanitizeEpisodeTitle(title) ?: "Episode $episode"
    }
    return try {
        val episodes = model.fetchTmdbEpisodes(
            media.title,
            media.id,
            media.year,
            media.format
        )
        sanitizeEpisodeTitle(episodes.find { it.episode == episode }?.title) ?: "Episode $episode"
    } catch (e: Exception) {
        "Episode $episode"
    }
}

/**
 * Magnet path: resolves the episode's magnet and plays it as a torrent. A non-empty magnet goes to
 * playTorrent with the episode offset and any subtitles the stream lookup found. An empty magnet
 * switches to a direct stream URL, and a null magnet ends in an error and a toast.
 */
private fun loadAndPlayEpisodeTensei(
    scope: CoroutineScope,
    isAutoRefreshing: MutableState<Boolean>,
    isExtensionFlow: MutableState<Boolean>,
    isLoadingStream: MutableState<Boolean>,
    viewModel: MainViewModel,
    context: Context,
    torrentStreamServer: MutableState<TorrentStreamServer?>,
    engine: TorrentEngine,
    streamError: MutableState<String?>,
    currentTorrentListener: MutableState<TorrentEngine.EngineListener?>,
    currentVideoUrl: MutableState<String?>,
    currentReferer: MutableState<String?>,
    currentEpisodeTitle: MutableState<String?>,
    currentSubtitleTracks: MutableState<List<Track>>,
    currentSubtitleUrl: MutableState<String?>,
    currentQualityOptions: MutableState<List<QualityOption>>,
    currentQuality: MutableState<String?>,
    currentServerName: MutableState<String?>,
    currentServerIndex: MutableIntState,
    currentTorrentFileSize: MutableLongState,
    showPlayer: MutableState<Boolean>,
    currentCategory: MutableState<String?>,
    extensionVideoHeaders: MutableState<Map<String, String>?>,
    extensionOkHttpClient: MutableState<OkHttpClient?>,
    extensionHosters: MutableState<List<Hoster>?>,
    extensionServers: MutableState<List<ServerInfo>>,
    extensionStreamEntries: MutableState<List<StreamEntry>>,
    media: AnimeMedia,
    episode: Int,
    isAutoRefresh: Boolean = false,
) {
    // An auto refresh while another is running returns at once; a manual load always goes ahead.
    if (isAutoRefresh && isAutoRefreshing.value) return
    if (isAutoRefresh) isAutoRefreshing.value = true

    isExtensionFlow.value = false
    isLoadingStream.value = true

    scope.launch {
        kotlinx.coroutines.yield()

        // The stored magnet for the episode is handed to fetchMagnetUri, which runs on the IO
        // dispatcher.
        val magnet = viewModel.getMagnetForEpisode(media.id, episode)
        val magnetUri = withContext(Dispatchers.IO) {
            fetchMagnetUri(magnet, viewModel, media, episode)
        }
        
        Log.d("Playback", "loadAndPlayEpisodeTensei: magnetUri=${magnetUri?.take(60)} isEmpty=${magnetUri?.isEmpty()}")
        if (magnetUri != null && magnetUri.isNotEmpty()) {
            Log.d("Playback", "loadAndPlayEpisodeTensei: calling playTorrent")
            // If the offset cannot be computed, it falls back to 0 and playback goes ahead.
            val episodeOffset = try {
                withContext(Dispatchers.IO) {
                    episodeOffset(viewModel, media)
                }
            } catch (e: Exception) {
                Log.w("Playback", "loadAndPlayEpisodeTensei: failed to calculate episode offset", e)
                0
            }
            Log.i("Playback", "loadAndPlayEpisodeTensei: episodeOffset=$episodeOffset for anime='${media.title}' (id=${media.id})")
            val fetchedStreamResult = withContext(Dispatchers.IO) {
                fetchStreamResult(viewModel, media, episode)
            }
            Log.i("Playback", "loadAndPlayEpisodeTensei: streamResult url=${fetchedStreamResult?.url?.take(60)} subtitles=${fetchedStreamResult?.subtitles?.size ?: 0}")
            // Without a stream result, the torrent starts with no subtitles.
            val initialSubtitles = fetchedStreamResult?.subtitles ?: emptyList()
            playTorrent(
                streamServer = torrentStreamServer,
                engine = engine,
                isLoadingStream = isLoadingStream,
                streamError = streamError,
                engineListener = currentTorrentListener,
                scope = scope,
                currentVideoUrl = currentVideoUrl,
                currentReferer = currentReferer,
                currentEpisodeTitle = currentEpisodeTitle,
                currentSubtitleTracks = currentSubtitleTracks,
                currentSubtitleUrl = currentSubtitleUrl,
                currentQualityOptions = currentQualityOptions,
                currentQuality = currentQuality,
                currentServerName = currentServerName,
                currentServerIndex = currentServerIndex,
                currentTorrentFileSize = currentTorrentFileSize,
                isExtensionFlow = isExtensionFlow,
                showPlayer = showPlayer,
                magnet = magnetUri,
                anime = media,
                episode = episode,
                extensionSubtitles = initialSubtitles,
                episodeOffset = episodeOffset
            )
        } else if (magnetUri != null) {
            // Empty magnet: fall back to a direct stream URL
            Log.d("Playback", "loadAndPlayEpisodeTensei: empty magnet, trying stream URL")
            val preferredCategory = viewModel.preferredCategory.value
            val streamResult = fetchStreamUrlForEpisode(viewModel, media, episode, preferredCategory)
            Log.d("Playback", "loadAndPlayEpisodeTensei: streamResult=${streamResult != null} url=${streamResult?.url?.take(60)} headers=${streamResult?.headers} streams=${streamResult?.streams?.size}")
            if (streamResult != null) {
                val currentPreferredCategory = viewModel.preferredCategory.value
                // The stream matching the preferred category wins; without one, the result's own
                // URL, headers and subtitles are used.
                val preferredStream = selectPreferredTenseiStream(
                    streams = streamResult.streams,
                    preferredCategory = currentPreferredCategory,
                )
                val videoUrl = preferredStream?.url ?: streamResult.url
                val headers = preferredStream?.headers ?: streamResult.headers
                val preferredSubtitles = preferredStream?.subtitles ?: streamResult.subtitles
                currentVideoUrl.value = videoUrl
                currentReferer.value = headers?.get("Referer") ?: ""
                currentEpisodeTitle.value =
                    sanitizeEpisodeTitle(media.title) ?: "Episode $episode"
                currentSubtitleTracks.value = preferredSubtitles
                currentSubtitleUrl.value = pickTenseiSubtitleUrl(preferredSubtitles)
                currentQualityOptions.value = emptyList<QualityOption>()
                currentQuality.value = "Auto"
                // The server label is the chosen stream's language in upper case, else Tensei, and
                // is replaced below by the server list entry's name when one has the same URL.
                currentServerName.value = preferredStream?.lang?.uppercase() ?: "Tensei"
                currentServerIndex.intValue = 0
                currentCategory.value = preferredStream?.lang ?: currentPreferredCategory
                isExtensionFlow.value = false
                extensionVideoHeaders.value = headers
                extensionOkHttpClient.value = null
                // Each stream becomes a hoster named by its language in upper case.
                extensionHosters.value = streamResult.streams.map { stream ->
                    Hoster(stream.url, stream.lang.uppercase())
                }
                extensionServers.value = buildTenseiServerList(streamResult.streams)
                extensionStreamEntries.value = streamResult.streams
                val matchedServer = extensionServers.value.firstOrNull { it.url == videoUrl }
                if (matchedServer != null) {
                    currentServerName.value = matchedServer.name
                }
                // PlayerData receives the same hoster list.
                PlayerData.allHosters = extensionHosters.value ?: emptyList()
                showPlayer.value = true
                // Loading ends only after showPlayer has been set.
                isLoadingStream.value = false
            } else {
                onErrorUpdate("No stream available for Ep $episode", streamError, isLoadingStream)
                context.toast("No stream available for Ep $episode")
            }
        } else {
            onErrorUpdate("No Tensei link found for Ep $episode", streamError, isLoadingStream)
            context.toast("No Tensei link available for Ep $episode")
        }
        // Cleared after any of the three outcomes.
        if (isAutoRefresh) isAutoRefreshing.value = false
    }
}

/**
 * Starts a torrent stream. The previous server is stopped and the engine's current torrent removed
 * before a new local server is created; then the old listener is replaced and the magnet is added.
 * Because the listener is registered before the magnet is added, a listener is already in place
 * when the metadata callback fires. Metadata starts playback of the episode's file, and an engine
 * error ends loading with its message.
 */
private fun playTorrent(
    streamServer: MutableState<TorrentStreamServer?>,
    engine: TorrentEngine,
    isLoadingStream: MutableState<Boolean>,
    streamError: MutableState<String?>,
    engineListener: MutableState<TorrentEngine.EngineListener?>,
    scope: CoroutineScope,
    currentVideoUrl: MutableState<String?>,
    currentReferer: MutableState<String?>,
    currentEpisodeTitle: MutableState<String?>,
    currentSubtitleTracks: MutableState<List<Track>>,
    currentSubtitleUrl: MutableState<String?>,
    currentQualityOptions: MutableState<List<QualityOption>>,
    currentQuality: MutableState<String?>,
    currentServerName: MutableState<String?>,
    currentServerIndex: MutableIntState,
    currentTorrentFileSize: MutableLongState,
    isExtensionFlow: MutableState<Boolean>,
    showPlayer: MutableState<Boolean>,
    magnet: String,
    anime: AnimeMedia,
    episode: Int,
    extensionSubtitles: List<Track> = emptyList(),
    episodeOffset: Int = 0
) {
    // Loading is shown and any earlier error cleared before the engine is touched.
    isLoadingStream.value = true
    streamError.value = null

    // Clean up previous server
    streamServer.value?.stop()
    streamServer.value = null

    // Start engine if not running
    if (!engine.isRunning.get()) {
        // The engine is started only when it is not already running, so consecutive episodes keep
        // using it.
        engine.start()
    }

    // Remove any previous torrent
    engine.removeCurrentTorrent()

    // Create a local stream server for this playback
    val server = TorrentStreamServer(engine.saveDir)
    streamServer.value = server

    // Remove old engine listener
    engineListener.value?.let { engine.removeListener(it) }

    // Each callback launches its work in scope, so the state writes run in that scope's context.
    val listener = object : TorrentEngine.EngineListener {
        override fun onMetadataReceived(meta: TorrentMeta) {
            scope.launch {
                startTorrentPlayback(
                    meta, episode, episodeOffset, engine, server, anime, extensionSubtitles,
                    streamError, isLoadingStream, currentVideoUrl, currentReferer,
                    currentEpisodeTitle, currentSubtitleTracks, currentSubtitleUrl,
                    currentQualityOptions, currentQuality, currentServerName, currentServerIndex,
                    currentTorrentFileSize, isExtensionFlow, showPlayer
                )
            }
        }

        override fun onError(message: String) {
            scope.launch {
                handleError(message, streamError, isLoadingStream)
            }
        }

        // Progress and completion are shown by the player's own listener (PlayerUi).
        override fun onProgress(downloaded: Long, total: Long) {}

        override fun onFinished() {}
    }

    engine.addListener(listener)
    // Kept so that the next playTorrent call can remove it.
    engineListener.value = listener

    engine.addTorrentFromMagnet(magnet)
}

/**
 * Shows the message as the stream error and ends loading.
 */
private fun handleError(
    message: String,
    streamError: MutableState<String?>,
    isLoadingStream: MutableState<Boolean>
) {
    streamError.value = message
    isLoadingStream.value = false
}

/**
 * Position and duration are in milliseconds, and both go to the engine together with the file
 * size.
 */
private fun onTorrentSeek(
    engine: TorrentEngine,
    torrentFileSize: MutableLongState,
    positionMs: Long,
    durationMs: Long,
) {
    val fileSize = torrentFileSize.longValue
    // A file size of zero or less (not known yet) leaves the torrent piece priorities as they are.
    if (fileSize > 0) {
        engine.prioritizeForSeek(positionMs, fileSize, durationMs)
    }
}

/**
 * Plays the chosen episode of the selected anime with no cached file, then hides the anime detail;
 * a selected anime must be set.
 */
private fun onEpisodeSelected(
    onPlayEpisode: (AnimeMedia, Int, String?) -> Unit,
    selectedAnime: MutableState<AnimeMedia?>,
    showAnimeDetail: MutableState<Boolean>,
    episode: Int,
    quality: String?
) {
    onPlayEpisode(selectedAnime.value!!, episode, null)
    showAnimeDetail.value = false
}

// Back press: dismisses the exit confirmation first, then any open overlay, otherwise resets the player state.
private fun handleBackPress(
    onNavigateBack: () -> Unit,
    confirmExit: MutableState<Boolean>,
    overlayState: MutableState<OverlayState>,
    isPlaying: MutableState<Boolean>,
    isLoading: MutableState<Boolean>,
    searchQuery: MutableState<String?>,
    httpClient: MutableState<OkHttpClient?>,
    headers: MutableState<Map<String, String>>,
    hosters: MutableState<List<Hoster>?>,
    serverList: MutableState<List<ServerInfo>>,
    streamList: MutableState<List<StreamEntry>>,
    extensionResult: MutableState<MainViewModel.ExtensionStreamResult?>,
) {
    // An open exit confirmation takes the back press and is only closed.
    if (readConfirmExit(confirmExit)) {
        setConfirmExit(confirmExit, false)
    } else {
        // With an overlay open, onNavigateBack handles the press.
        if (readOverlayState(overlayState) !is OverlayState.None) {
            onNavigateBack()
        } else {
            setIsPlaying(isPlaying, true)
            setIsLoading(isLoading, false)
            setSearchQuery(searchQuery, null)
            setHttpClient(httpClient, null)
            setHeaders(headers, emptyMap())
            setHosters(hosters, null)
            setServerList(serverList, emptyList())
            setStreamList(streamList, emptyList())
            setExtensionResult(extensionResult, null)
            PlayerData.extensionSource = null
            PlayerData.extensionEpisode = null
            PlayerData.allHosters = emptyList()
        }
    }
}

/**
 * readConfirmExit and readOverlayState take the read-only State type, so any MutableState can be
 * passed to them.
 */
private fun readConfirmExit(state: State<Boolean>): Boolean = state.value

private fun setConfirmExit(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readOverlayState(state: State<OverlayState>): OverlayState = state.value

private fun setIsPlaying(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setIsLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setSearchQuery(state: MutableState<String?>, value: String?) {
    state.value = value
}

/**
 * Each setter below assigns its argument as the state's new value, and Compose readers of that
 * state recompose after the write.
 */
private fun setJobState78(state: MutableState<Job?>, job: Job?) {
    state.value = job
}

fun setStringState81(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setStringState84(state: MutableState<String>, s: String) {
    state.value = s
}

fun setStringState93(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setStringState99(state: MutableState<String>, s: String) {
    state.value = s
}

fun setStringState102(state: MutableState<String>, s: String) {
    state.value = s
}

fun setIntState105(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setStringState111(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setStringState114(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setIntState123(state: MutableIntState, i: Int) {
    state.intValue = i
}

fun setQualityOptionsState126(state: MutableState<List<QualityOption>>, list: List<QualityOption>) {
    state.value = list
}

fun setStringState129(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setLongState132(state: MutableLongState, l: Long) {
    state.longValue = l
}

private fun setVideosState135(state: MutableState<List<Video>>, list: List<Video>) {
    state.value = list
}

private fun setHosters(state: MutableState<List<Hoster>?>, list: List<Hoster>?) {
    state.value = list
}

/**
 * Takes a non-null result state, unlike setExtensionResult below.
 */
private fun setExtensionStreamResultState147(state: MutableState<MainViewModel.ExtensionStreamResult>, result: MainViewModel.ExtensionStreamResult) {
    state.value = result
}

private fun setHttpClient(state: MutableState<OkHttpClient?>, client: OkHttpClient?) {
    state.value = client
}

private fun setHeaders(state: MutableState<Map<String, String>>, map: Map<String, String>) {
    state.value = map
}

private fun setStringState159(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setStringState162(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setIntState165(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setServerList(state: MutableState<List<ServerInfo>>, list: List<ServerInfo>) {
    state.value = list
}

private fun setStreamList(state: MutableState<List<StreamEntry>>, list: List<StreamEntry>) {
    state.value = list
}

private fun setStringState174(state: MutableState<String>, s: String) {
    state.value = s
}

fun setTracksState177(state: MutableState<List<Track>>, list: List<Track>) {
    state.value = list
}

private fun setExtensionResult(state: MutableState<MainViewModel.ExtensionStreamResult?>, result: MainViewModel.ExtensionStreamResult?) {
    state.value = result
}

/**
 * Takes a state that holds a non-null listener.
 */
private fun setEngineListenerState184(
    state: MutableState<TorrentEngine.EngineListener>,
    listener: TorrentEngine.EngineListener,
) {
    state.value = listener
}

/**
 * Sets the torrent file size that onTorrentSeek reads; while it is 0, seeks leave the piece
 * priorities unchanged.
 */
fun setTorrentFileSize(state: MutableLongState, l: Long) {
    state.longValue = l
}

private fun setIntegerState193(state: MutableState<Int>, integer: Int) {
    state.value = integer
}

private fun setIntegerState196(state: MutableState<Int>, integer: Int) {
    state.value = integer
}

private fun setIntegerState199(state: MutableState<Int>, integer: Int) {
    state.value = integer
}

private fun setIntegerState202(state: MutableState<Int>, integer: Int) {
    state.value = integer
}

/**
 * Replaces the current overlay; OverlayState.None is the value handleBackPress treats as no
 * overlay.
 */
fun setOverlayState(state: MutableState<OverlayState>, state1: OverlayState) {
    state.value = state1
}

fun setDetailedAnimeDataState217(state: MutableState<DetailedAnimeData>, data: DetailedAnimeData) {
    state.value = data
}

private fun setStringState226(state: MutableState<String>, s: String) {
    state.value = s
}

fun setAnimeMediaState229(state: MutableState<AnimeMedia>, media: AnimeMedia) {
    state.value = media
}

fun setCardBoundsState235(state: MutableState<MainViewModel.CardBounds>, bounds: MainViewModel.CardBounds) {
    state.value = bounds
}

private fun setStringState241(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setStringState244(state: MutableState<String>, s: String) {
    state.value = s
}

private fun setImageVectorState247(state: MutableState<ImageVector>, vector: ImageVector) {
    state.value = vector
}

private fun setAnimeListState250(state: MutableState<List<AnimeMedia>>, list: List<AnimeMedia>) {
    state.value = list
}

private fun setIntState256(state: MutableIntState, i: Int) {
    state.intValue = i
}

private fun setFloatState259(state: MutableState<Float>, f: Float) {
    state.value = f
}

private fun setMangaListState262(state: MutableState<List<MangaMedia>>, list: List<MangaMedia>) {
    state.value = list
}

/**
 * The manga overlay slot; MangaOverlay.None shows no overlay in MangaScreens.
 */
private fun setMangaOverlayState274(state: MutableState<MangaOverlay>, overlay: MangaOverlay) {
    state.value = overlay
}

/**
 * The saved manga overlays, newest last, in the order restoreMangaOverlayIfPending reads them.
 */
private fun setMangaOverlayListState277(state: MutableState<List<MangaOverlay>>, list: List<MangaOverlay>) {
    state.value = list
}
