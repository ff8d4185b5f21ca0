package com.lanvilix.tensei

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import com.lanvilix.tensei.api.myanimelist.LoginProvider
import com.lanvilix.tensei.ui.components.LocalSyncDialog
import com.lanvilix.tensei.ui.theme.AppTheme
import com.lanvilix.tensei.ui.theme.ThemeMode
import com.lanvilix.tensei.util.toast
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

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
