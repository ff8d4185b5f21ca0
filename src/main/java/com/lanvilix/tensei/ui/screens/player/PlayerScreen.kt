/*
 * Builds one ExoPlayer per screen whose data source asks cacheFactoryProvider for a factory for
 * the current playingUrl each time it is created, so switching quality only changes playingUrl and
 * prepares again. Remembered state holders are created here and passed to helper functions for
 * preparing, listening, auto-retry, polling, progress, control hiding and skip buttons, and to
 * gesture handler objects, all of which share them. Effects are keyed so that a change of address
 * or subtitle prepares again, a change of server or episode replaces the listener, and loops save
 * position every 5 s and refresh skip buttons every 500 ms. The plain functions at the end build
 * server and quality lists, order subtitles, pick subtitle formats and check the network.
 */
package com.lanvilix.tensei.ui.screens.player

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Fullscreen
import androidx.compose.material.icons.filled.FullscreenExit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import androidx.media3.ui.SubtitleView
import com.lanvilix.tensei.MainActivity
import com.lanvilix.tensei.api.AnimeSkipService
import com.lanvilix.tensei.data.models.EpisodeTimestamps
import com.lanvilix.tensei.data.models.QualityOption
import com.lanvilix.tensei.data.models.ServerInfo
import com.lanvilix.tensei.data.models.SubtitleProfileData
import eu.kanade.tachiyomi.animesource.model.Hoster
import eu.kanade.tachiyomi.animesource.model.Track
import eu.kanade.tachiyomi.animesource.model.Video
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.serialization.json.Json

/**
 * The in-app player of an episode: the video from [cacheFactoryProvider]'s data source at the saved position, its
 * subtitles, the extension's servers and qualities, skip intro/outro from AniSkip, progress reports, auto-retry of
 * the next server on an error and auto-play of the next episode at the end. Back or Close calls [onClose].
 */
@Composable
fun PlayerScreen(
    videoUrl: String,
    referer: String,
    subtitleUrl: String?,
    subtitleTracks: List<Track>,
    currentEpisode: Int,
    animeName: String,
    animeId: Int,
    malId: Int,
    animeYear: Int?,
    autoPlayNextEpisode: Boolean,
    qualityOptions: List<QualityOption>,
    currentQuality: String,
    isLoading: Boolean,
    savedPosition: Long,
    pendingSeekPosition: Long?,
    onResumeActionComplete: (Long?) -> Unit,
    isLatestEpisode: Boolean,
    autoSkip: Boolean,
    onSavePosition: (Long, Long) -> Unit,
    onClearPlaybackPosition: (Int, Int) -> Unit,
    onPreviousEpisode: (() -> Unit)?,
    onNextEpisode: (() -> Unit)?,
    onProgressUpdate: (Int) -> Unit,
    onInvalidateStreamCache: () -> Unit,
    onRefreshStream: () -> Unit,
    cacheFactoryProvider: (String) -> CacheDataSource.Factory,
    onClose: () -> Unit,
    extensionServers: List<ServerInfo>,
    currentServerName: String,
    onExtensionServerChange: (String) -> Unit,
    onPrefetchNext: () -> Unit,
    swipeVolume: Boolean,
    swipeBrightness: Boolean,
    swipeSwap: Boolean,
    onSwipeVolumeChange: (Boolean) -> Unit,
    onSwipeBrightnessChange: (Boolean) -> Unit,
    onSwipeSwapChange: (Boolean) -> Unit,
    onAutoPlayNextEpisodeChange: (Boolean) -> Unit,
    onPrefetchAdjacent: (() -> Unit)?,
    isFallbackStream: Boolean,
    requestedCategory: String,
    isTorrentStream: Boolean = false,
    onTorrentSeek: ((Long, Long) -> Unit)? = null,
    statusText: String = "",
    bufferedPercent: Int = 0,
    peerCount: Int = 0,
    torrentFileName: String = "",
    totalSeeders: Int = 0,
    leechers: Int = 0,
    fileIndex: Int = 0,
    downloadSpeed: Int = 0,
) {
    // Null when the context is not an Activity; the fullscreen effect is then skipped and
    // brightness starts at 0.5.
    val context = LocalContext.current
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    // A quality pick plays its own address in place of videoUrl until the episode or server changes.
    val playingUrl = remember(videoUrl) { mutableStateOf(videoUrl) }
    // Not keyed, so the checked quality survives recomposition; the effect below hands it to
    // playerScreenQualityEffect whenever the episode address or the caller's quality changes.
    val selectedQuality = remember { mutableStateOf(currentQuality) }
    LaunchedEffect(videoUrl, currentQuality) { playerScreenQualityEffect(currentQuality, selectedQuality) }
    // A one-shot position carried across a fresh prepare after a quality or subtitle pick; the
    // prepare effect reads it and clears it.
    val qualitySeek = remember { mutableStateOf<Long?>(null) }
    // The data source factory below is built only once, so it reads the provider through this
    // updated holder to always call the latest lambda.
    val factory = rememberUpdatedState(cacheFactoryProvider)
    // Built once for the screen. The DataSource.Factory lambda reads playingUrl.value each time a
    // source is created, so a new address needs no new player.
    val exoPlayer = remember {
        ExoPlayer.Builder(context).setMediaSourceFactory(
            DefaultMediaSourceFactory(DataSource.Factory { factory.value(playingUrl.value).createDataSource() })
        ).build()
    }
    // Keyed on the player, which never changes, so this effect lives as long as the screen and
    // ends when the screen leaves composition.
    DisposableEffect(exoPlayer) { ExoPlayerDisposer(exoPlayer) }

    val hasTriggeredPrefetch = remember { mutableStateOf(false) }
    val hasError = remember { mutableStateOf(false) }
    val playbackError = remember { mutableStateOf<String?>(null) }
    val hasRestoredPosition = remember { mutableStateOf(false) }
    val hasSkippedIntro = remember { mutableStateOf(false) }
    val hasSkippedOutro = remember { mutableStateOf(false) }
    val introEnteredTime = remember { mutableLongStateOf(0L) }
    val creditsEnteredTime = remember { mutableLongStateOf(0L) }
    val isChangingServer = remember { mutableStateOf(false) }
    val hasPlaybackStarted = remember { mutableStateOf(false) }
    val bufferedPosition = remember { mutableLongStateOf(0L) }
    val maxBufferedPosition = remember { mutableLongStateOf(0L) }
    val isOffline = remember { mutableStateOf(false) }
    val seekRetryCount = remember { mutableIntStateOf(0) }
    val isInitialLoading = remember { mutableStateOf(true) }
    val subtitlesEnabled = remember { mutableStateOf(true) }
    // Keyed on the track list, so a new set of tracks starts again at index 0.
    val selectedSubtitleIndex = remember(subtitleTracks) { mutableIntStateOf(0) }
    val hasTriggeredProgressUpdate = remember { mutableStateOf(false) }
    val currentPosition = remember { mutableLongStateOf(0L) }
    val duration = remember { mutableLongStateOf(0L) }
    val sliderValue = remember { mutableFloatStateOf(0f) }
    // Starts false, unlike the play flag, because the listener reports when playback really
    // begins.
    val isPlaying = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(false) }
    val isDragging = remember { mutableStateOf(false) }
    val isManuallySeeking = remember { mutableStateOf(false) }
    val showControls = remember { mutableStateOf(true) }
    val controlsVisible = remember { mutableStateOf(true) }
    val showServerMenu = remember { mutableStateOf(false) }
    val showQualityMenu = remember { mutableStateOf(false) }
    val showSpeedMenu = remember { mutableStateOf(false) }
    val showSubtitleMenu = remember { mutableStateOf(false) }
    val showPlayerSettings = remember { mutableStateOf(false) }
    // Starts true, so the fullscreen effect puts the window in fullscreen as soon as the screen
    // opens.
    val isFullscreen = remember { mutableStateOf(true) }
    val skipIndicatorText = remember { mutableStateOf("") }
    val skipIsForward = remember { mutableStateOf(true) }
    val showSkipIndicator = remember { mutableStateOf(false) }
    // lastTapTime and accumulatedSkipMs are shared by both side handlers, while each side keeps
    // its own last-tap time.
    val lastTapTime = remember { mutableLongStateOf(0L) }
    val lastLeftTapTime = remember { mutableLongStateOf(0L) }
    val lastRightTapTime = remember { mutableLongStateOf(0L) }
    val accumulatedSkipMs = remember { mutableLongStateOf(0L) }
    val skipResetJob = remember { mutableStateOf<Job?>(null) }
    val wasPlayingBeforeScrub = remember { mutableStateOf(false) }
    val currentBrightness = remember {
        // Here `>= 0f` keeps a stored 0; only a negative value, which means the system decides,
        // falls back to 0.5.
        mutableFloatStateOf(activity?.window?.attributes?.screenBrightness?.takeIf { it >= 0f } ?: 0.5f)
    }
    val playerVolume = remember { mutableFloatStateOf(1f) }
    val showBrightnessOverlay = remember { mutableStateOf(false) }
    val showVolumeOverlay = remember { mutableStateOf(false) }
    // Keyed on videoUrl, so the flag starts false for each new stream address.
    val hasShownFallbackToast = remember(videoUrl) { mutableStateOf(false) }
    val prefs = remember { context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE) }
    val subtitleProfileData = remember {
        // Read once at first composition. When nothing is saved the holder stays null, and the
        // style dialog opens on default values.
        mutableStateOf(prefs.getString(SUBTITLE_PROFILES_KEY, null)?.let { Json.decodeFromString<SubtitleProfileData>(it) })
    }
    val subtitleViewRef = remember { mutableStateOf<SubtitleView?>(null) }
    val showSubtitleSettings = remember { mutableStateOf(false) }
    // Runs again when the PlayerView hands over its SubtitleView or when the profile changes.
    LaunchedEffect(subtitleViewRef.value, subtitleProfileData.value) { updateSubtitleStyle(subtitleViewRef, subtitleProfileData) }
    val embeddedSubtitleTracks = remember { mutableStateOf(emptyList<EmbeddedSubtitleTrack>()) }
    // A plain set, not state: adding to it causes no recomposition, and it persists for the whole
    // screen across server changes.
    val autoRetryServers = remember { mutableSetOf<String>() }
    val pendingAutoRetry = remember { mutableStateOf<String?>(null) }
    val pendingQualityChange = remember { mutableStateOf<String?>(null) }
    val savedPositionForQuality = remember { mutableLongStateOf(0L) }
    val serverChangeTrigger = remember { mutableIntStateOf(0) }
    // These three are keyed on currentEpisode, so each episode starts with no length, no skip
    // times and no fetch done; isFetchingTimestamps is not reset.
    val actualEpisodeLength = remember(currentEpisode) { mutableStateOf<Int?>(null) }
    val episodeTimestamps = remember(currentEpisode) { mutableStateOf<EpisodeTimestamps?>(null) }
    val hasFetchedTimestamps = remember(currentEpisode) { mutableStateOf(false) }
    val isFetchingTimestamps = remember { mutableStateOf(false) }
    // Falls back to an empty EpisodeTimestamps, so readers never deal with null; it updates when
    // episodeTimestamps changes.
    val effectiveTimestamps = remember { derivedStateOf { episodeTimestamps.value ?: EpisodeTimestamps() } }
    val showSkipOpeningButton = remember { mutableStateOf(false) }
    val showSkipEndingButton = remember { mutableStateOf(false) }

    BackHandler(onBack = onClose)
    // A change of address, subtitle source, subtitle choice or subtitles on/off cancels this run
    // and prepares playback again.
    LaunchedEffect(playingUrl.value, subtitleUrl, subtitleTracks, selectedSubtitleIndex.intValue, subtitlesEnabled.value) {
        // A quality or subtitle pick's position takes priority over the caller's pending resume.
        // It is cleared at once so a later prepare does not reuse it.
        val seek = qualitySeek.value ?: pendingSeekPosition
        qualitySeek.value = null
        preparePlayback(
            exoPlayer, playingUrl.value, referer, subtitleUrl, subtitleTracks, savedPosition, hasTriggeredPrefetch, hasError,
            playbackError, seek, hasRestoredPosition, hasSkippedIntro, hasSkippedOutro, introEnteredTime, creditsEnteredTime,
            isChangingServer, hasPlaybackStarted, bufferedPosition, maxBufferedPosition, isOffline, seekRetryCount,
            isInitialLoading, subtitlesEnabled, selectedSubtitleIndex, hasTriggeredProgressUpdate, currentPosition,
            sliderValue, null, emptyMap(),
        )
        exoPlayer.playWhenReady = true
        // Tells the caller its pending resume has been used; this happens only when one was given,
        // even if a quality seek was applied instead.
        if (pendingSeekPosition != null) onResumeActionComplete(null)
        // Retries restorePlayback every 250 ms until it marks the position restored; restarting
        // the effect cancels the loop.
        while (!hasRestoredPosition.value) {
            restorePlayback(exoPlayer, hasPlaybackStarted, hasRestoredPosition)
            delay(250)
        }
    }
    // The listener captures the address, servers, server name and episode as they are now, so a
    // change to any of them removes the old listener in onDispose and adds a new one.
    DisposableEffect(exoPlayer, playingUrl.value, extensionServers, currentServerName, currentEpisode) {
        val listener = PlayerScreenExoPlayerListener(
            isPlaying, hasPlaybackStarted, isBuffering, embeddedSubtitleTracks, playingUrl.value, false, null, exoPlayer,
            onExtensionServerChange, extensionServers, autoRetryServers, currentServerName, onRefreshStream,
            onInvalidateStreamCache, isChangingServer, isInitialLoading, context, isOffline, hasError, playbackError,
            isManuallySeeking, seekRetryCount, currentPosition, pendingAutoRetry, showControls, onClearPlaybackPosition,
            animeId, currentEpisode, autoPlayNextEpisode, onNextEpisode, isLatestEpisode, pendingQualityChange,
            savedPositionForQuality,
        )
        exoPlayer.addListener(listener)
        onDispose { exoPlayer.removeListener(listener) }
    }
    // Runs on every change of pendingAutoRetry. The two callbacks passed here are empty, so
    // executeAutoRetry gets no action from them.
    LaunchedEffect(pendingAutoRetry.value) {
        executeAutoRetry(
            exoPlayer, extensionServers, onExtensionServerChange, currentServerName, pendingAutoRetry, isChangingServer,
            hasPlaybackStarted, hasError, playbackError, onSavePosition, {}, scope, { _, _ -> }, serverChangeTrigger,
        )
    }
    // Keyed on the player, which never changes, so polling runs for the screen's whole lifetime.
    LaunchedEffect(exoPlayer) {
        pollPlaybackState(
            exoPlayer, isDragging, isManuallySeeking, currentPosition, duration, bufferedPosition, maxBufferedPosition,
            sliderValue, actualEpisodeLength,
        )
    }
    // Restarts for each address, so progress reporting begins again after a quality or server
    // change.
    LaunchedEffect(playingUrl.value) { reportPlaybackProgress(exoPlayer, onProgressUpdate, hasTriggeredProgressUpdate) }
    LaunchedEffect(showControls.value, hasError.value, showSkipIndicator.value) {
        playerScreenControlsVisibilityEffect(controlsVisible, showControls, hasError, showSkipIndicator)
    }
    // Any change to one of these flags cancels the running autoHideControls call and starts a
    // fresh one.
    LaunchedEffect(
        showControls.value, isPlaying.value, isDragging.value, hasError.value, showServerMenu.value, showQualityMenu.value,
        showSpeedMenu.value, showSubtitleMenu.value, showPlayerSettings.value, isManuallySeeking.value,
    ) {
        autoHideControls(
            showControls, isPlaying, isDragging, hasError, showServerMenu, showQualityMenu, showSpeedMenu, showSubtitleMenu,
            showPlayerSettings, isManuallySeeking,
        )
    }
    // Only called with an Activity; toggling isFullscreen reruns it with the new value.
    if (activity != null) LaunchedEffect(isFullscreen.value) { playerScreenFullscreenEffect(isFullscreen.value, activity) }
    // Leaving the screen always returns the window to non-fullscreen, whatever the toggle was.
    DisposableEffect(activity) { onDispose { activity?.let { applyFullscreenWindow(it, false) } } }
    // Keyed on the address and fallback flag; the per-address flag above limits what has already
    // been shown.
    LaunchedEffect(isFallbackStream, videoUrl) {
        showFallbackStreamToast(isFallbackStream, videoUrl, requestedCategory, context, hasShownFallbackToast)
    }
    LaunchedEffect(isPlaying.value, currentEpisode) {
        prefetchAdjacentAfterDelay(onPrefetchAdjacent, isLatestEpisode, isPlaying, hasTriggeredPrefetch, hasError)
    }
    // Reruns for each episode and when playback starts, with the started flag passed along.
    LaunchedEffect(currentEpisode, hasPlaybackStarted.value) { prefetchNextExtensionEpisode(extensionServers, onPrefetchNext, hasPlaybackStarted) }
    // Saved every few seconds, so a reopened episode starts where it was left.
    LaunchedEffect(currentEpisode) {
        // The delay comes first, so the first save happens 5 s in. A position of 0 is never saved,
        // so a new start does not overwrite the saved place.
        while (true) {
            delay(5000)
            if (exoPlayer.currentPosition > 0) onSavePosition(exoPlayer.currentPosition, exoPlayer.duration)
        }
    }
    // Called during composition rather than in an effect. `remember` keeps one AnimeSkipService
    // instance across recompositions.
    fetchAndStoreTimestamps(
        null, actualEpisodeLength, hasFetchedTimestamps, isFetchingTimestamps, malId, remember { AnimeSkipService() },
        currentEpisode, animeName, animeYear, animeId, episodeTimestamps,
    )
    // Checks the skip buttons every 500 ms for the current episode; a change of episode or of
    // autoSkip restarts the loop.
    LaunchedEffect(currentEpisode, autoSkip) {
        while (true) {
            updateSkipButtons(
                autoSkip, exoPlayer, onNextEpisode, autoSkip, isLatestEpisode, context, hasError, isChangingServer,
                isDragging, effectiveTimestamps, currentPosition, hasSkippedIntro, isManuallySeeking, introEnteredTime,
                controlsVisible, isPlaying, showSkipOpeningButton, hasSkippedOutro, creditsEnteredTime, showSkipEndingButton,
            )
            delay(500)
        }
    }

    // Rebuilt on each recomposition; it only bundles the shared holders so SeekBar takes one
    // argument instead of fifteen.
    val seekState = SeekState(
        exoPlayer, scope, currentPosition, bufferedPosition, duration, isManuallySeeking, seekRetryCount, maxBufferedPosition,
        hasError, playbackError, isBuffering, sliderValue, skipResetJob, isTorrentStream, onTorrentSeek,
    )
    // Closes all five menus, so at most one is ever open.
    val closeMenus = {
        listOf(showServerMenu, showQualityMenu, showSpeedMenu, showSubtitleMenu, showPlayerSettings).forEach { it.value = false }
    }
    // The old state is read before everything closes. Tapping the open menu's button closes it,
    // and tapping another menu's button switches to that one.
    fun toggle(menu: MutableState<Boolean>) {
        val open = !menu.value
        closeMenus()
        menu.value = open
    }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The PlayerView's SubtitleView is stored so updateSubtitleStyle can apply the saved
        // profile; the built-in controller is off because Compose draws the controls.
        AndroidView({ PlayerView(it).apply { useController = false; subtitleViewRef.value = subtitleView } }, Modifier.fillMaxSize()) {
            it.player = exoPlayer
        }
        // Left, centre and right thirds: a double tap on a side seeks back or forward, a single tap toggles the
        // controls, and a vertical swipe on a side sets brightness or volume (swipeSwap swaps the sides).
        Row(Modifier.fillMaxSize()) {
            // The drag detector is keyed on the list of swipe settings, so flipping one restarts
            // it; the tap detector is keyed only on the player.
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .pointerInput(
                        exoPlayer,
                        LeftTapSeekHandler(
                            10, hasError, lastLeftTapTime, exoPlayer, scope, currentPosition, bufferedPosition, duration,
                            isManuallySeeking, seekRetryCount, skipIndicatorText, skipIsForward, showSkipIndicator, lastTapTime,
                            accumulatedSkipMs, isTorrentStream, onTorrentSeek, maxBufferedPosition, playbackError, isBuffering,
                            sliderValue, skipResetJob, showControls,
                        ),
                    )
                    .pointerInput(
                        listOf(swipeSwap, swipeVolume, swipeBrightness),
                        PlayerVerticalDragHandler(
                            swipeSwap, swipeVolume, swipeBrightness, exoPlayer, scope, activity, hasError, playerVolume,
                            showVolumeOverlay, currentBrightness, showBrightnessOverlay,
                        ),
                    ),
            )
            // The centre third only toggles the controls; it has no seek or swipe.
            Box(Modifier.weight(1f).fillMaxHeight().pointerInput(Unit, ToggleControlsTapHandler(hasError, showControls)))
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .pointerInput(
                        exoPlayer,
                        playerScreenSkipTapHandler(
                            10, hasError, lastRightTapTime, exoPlayer, scope, currentPosition, bufferedPosition, duration,
                            isManuallySeeking, seekRetryCount, skipIndicatorText, skipIsForward, showSkipIndicator, lastTapTime,
                            accumulatedSkipMs, isTorrentStream, onTorrentSeek, maxBufferedPosition, playbackError, isBuffering,
                            sliderValue, skipResetJob, showControls,
                        ),
                    )
                    .pointerInput(
                        listOf(swipeSwap, swipeVolume, swipeBrightness),
                        BrightnessVolumeDragHandler(
                            swipeSwap, swipeBrightness, swipeVolume, activity, scope, exoPlayer, hasError, currentBrightness,
                            showBrightnessOverlay, playerVolume, showVolumeOverlay,
                        ),
                    ),
            )
        }
        // The indicator sits on the side it skipped toward: right when moving forward, left when
        // moving back.
        if (showSkipIndicator.value) {
            Text(
                skipIndicatorText.value,
                Modifier.align(if (skipIsForward.value) Alignment.CenterEnd else Alignment.CenterStart).padding(48.dp),
                color = Color.White,
            )
        }
        // Rounds to the nearest whole percent, so 0.456 shows as "Brightness 46%".
        if (showBrightnessOverlay.value) {
            Text(
                "Brightness ${(currentBrightness.floatValue * 100).roundToInt()}%",
                Modifier.align(Alignment.Center).pointerInput(Unit, BrightnessOverlayNoOpTapHandler),
                color = Color.White,
            )
        }
        if (showVolumeOverlay.value) {
            Text(
                "Volume ${(playerVolume.floatValue * 100).roundToInt()}%",
                Modifier.align(Alignment.Center).pointerInput(Unit, volumeOverlayNoOpTapHandler),
                color = Color.White,
            )
        }
        // The panel has a tap detector with an empty action, so taps on its empty space do not
        // reach the thirds beneath.
        if (controlsVisible.value) Column(
            Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).pointerInput(Unit, ControlsNoOpTapHandler).padding(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("$animeName - Episode $currentEpisode", Modifier.weight(1f), color = Color.White)
                // Flipping the flag reruns the fullscreen effect keyed on it.
                IconButton(onClick = { isFullscreen.value = !isFullscreen.value }) {
                    Icon(
                        if (isFullscreen.value) Icons.Default.FullscreenExit else Icons.Default.Fullscreen,
                        contentDescription = if (isFullscreen.value) "Exit fullscreen" else "Enter fullscreen",
                        tint = Color.White,
                    )
                }
                TextButton(onClick = onClose) { Text("Close") }
            }
            Row {
                // Previous and Next appear only when the caller supplies a callback.
                onPreviousEpisode?.let { TextButton(onClick = it) { Text("Previous") } }
                // The server button is labelled with the name of the current server.
                TextButton(onClick = { toggle(showServerMenu) }) { Text(currentServerName) }
                TextButton(onClick = { toggle(showQualityMenu) }) { Text("Quality") }
                TextButton(onClick = { toggle(showSubtitleMenu) }) { Text("Subtitles") }
                TextButton(onClick = { toggle(showSpeedMenu) }) { Text("Speed") }
                TextButton(onClick = { toggle(showPlayerSettings) }) { Text("Settings") }
                onNextEpisode?.let { TextButton(onClick = it) { Text("Next") } }
            }
            // Each server entry sets isChangingServer first, so "Loading…" shows at once, and
            // saves the current place before asking for the new server.
            if (showServerMenu.value) extensionServers.forEach { server ->
                MenuEntry(server.name, server.name == currentServerName) {
                    closeMenus()
                    isChangingServer.value = true
                    onSavePosition(exoPlayer.currentPosition, exoPlayer.duration)
                    onExtensionServerChange(server.name)
                }
            }
            // Uses the caller's options, or if there are none, the current server's qualities; no
            // matching server gives an empty menu.
            if (showQualityMenu.value) (qualityOptions.ifEmpty { extensionServers.find { it.name == currentServerName }?.qualities.orEmpty() })
                .forEach { option ->
                    MenuEntry(option.name, option.name == selectedQuality.value) {
                        closeMenus()
                        // Sets qualitySeek and playingUrl in the same click, so when the prepare
                        // effect reruns on the new address it seeks back to the current place.
                        selectedQuality.value = option.name
                        qualitySeek.value = exoPlayer.currentPosition
                        playingUrl.value = option.url
                    }
                }
            // Style opens the dialog and Off turns subtitles off; a track counts as selected only
            // while subtitles are on.
            if (showSubtitleMenu.value) {
                MenuEntry("Style", false) { closeMenus(); showSubtitleSettings.value = true }
                MenuEntry("Off", !subtitlesEnabled.value) { closeMenus(); subtitlesEnabled.value = false }
                subtitleTracks.forEachIndexed { index, track ->
                    MenuEntry(track.lang, subtitlesEnabled.value && index == selectedSubtitleIndex.intValue) {
                        closeMenus()
                        // Changing the track or turning subtitles on reruns the prepare effect, so
                        // the position is saved in qualitySeek first to keep the place.
                        qualitySeek.value = exoPlayer.currentPosition
                        subtitlesEnabled.value = true
                        selectedSubtitleIndex.intValue = index
                    }
                }
            }
            // The exact float comparison works because the speed is only ever set from these same
            // literals; the player's default of 1f marks 1.0x.
            if (showSpeedMenu.value) listOf(0.5f, 0.75f, 1f, 1.25f, 1.5f, 2f).forEach { speed ->
                MenuEntry("${speed}x", exoPlayer.playbackParameters.speed == speed) { closeMenus(); exoPlayer.setPlaybackSpeed(speed) }
            }
            // These entries leave the menu open so several settings can be flipped in a row.
            if (showPlayerSettings.value) {
                MenuEntry("Swipe for volume", swipeVolume) { onSwipeVolumeChange(!swipeVolume) }
                MenuEntry("Swipe for brightness", swipeBrightness) { onSwipeBrightnessChange(!swipeBrightness) }
                MenuEntry("Swap swipe sides", swipeSwap) { onSwipeSwapChange(!swipeSwap) }
                MenuEntry("Auto-play next episode", autoPlayNextEpisode) { onAutoPlayNextEpisodeChange(!autoPlayNextEpisode) }
            }
            // Speed is shown in whole KB/s, so 153,600 gives 150. The file number counts from 1.
            if (isTorrentStream) Text(
                "$torrentFileName (file ${fileIndex + 1}) · $statusText $bufferedPercent% · $peerCount peers " +
                    "($totalSeeders seeders, $leechers leechers) · ${downloadSpeed / 1024} KB/s",
                color = Color.White,
            )
            // Shows during the caller's load and during a server switch started from the menu.
            if (isLoading || isChangingServer.value) Text("Loading…", color = Color.White)
            playbackError.value?.let { Text(it, color = Color.White) }
        }
        // The seek bar shows only while the controls are visible.
        if (controlsVisible.value) SeekBar(seekState, isDragging, isPlaying, wasPlayingBeforeScrub, Modifier.align(Alignment.BottomCenter))
        // The skip buttons are outside the controls panel, so they can appear while the panel is
        // hidden; the tap detector with an empty action stops taps from reaching the thirds
        // beneath.
        Row(Modifier.align(Alignment.BottomEnd).padding(bottom = 48.dp, end = 16.dp).pointerInput(Unit, SkipButtonsNoOpTapHandler)) {
            val timestamps = effectiveTimestamps.value
            // Converts the intro end from seconds to milliseconds, so 95 becomes 95,000. It also
            // sets hasSkippedIntro, a flag shared with updateSkipButtons.
            if (showSkipOpeningButton.value) TextButton(onClick = {
                exoPlayer.seekTo(timestamps.introEnd!! * 1000L)
                hasSkippedIntro.value = true
            }) { Text("Skip Intro") }
            // Skip Outro starts the next episode rather than seeking, so it shows only when a next
            // episode exists.
            if (showSkipEndingButton.value && onNextEpisode != null) TextButton(onClick = onNextEpisode) { Text("Skip Outro") }
        }
    }
    // Saving updates the live style and stores the profile as JSON under the same key read at
    // start, so it survives restarts.
    if (showSubtitleSettings.value) {
        SubtitleSettingsDialog(subtitleProfileData.value ?: SubtitleProfileData(), {
            subtitleProfileData.value = it
            prefs.edit().putString(SUBTITLE_PROFILES_KEY, Json.encodeToString(it)).apply()
        }) { showSubtitleSettings.value = false }
    }
}

/**
 * The preferences key that stores the subtitle profile JSON, both at load and at save.
 */
private const val SUBTITLE_PROFILES_KEY = "subtitle_profiles"

/** The player and the state holders every seek of the screen shares. */
private class SeekState(
    val exoPlayer: ExoPlayer,
    val scope: CoroutineScope,
    val currentPosition: MutableLongState,
    val bufferedPosition: MutableLongState,
    val duration: MutableLongState,
    val isManuallySeeking: MutableState<Boolean>,
    val seekRetryCount: MutableIntState,
    val maxBufferedPosition: MutableLongState,
    val hasError: MutableState<Boolean>,
    val playbackError: MutableState<String?>,
    val isBuffering: MutableState<Boolean>,
    val sliderValue: MutableFloatState,
    val skipResetJob: MutableState<Job?>,
    val isTorrentStream: Boolean,
    val onTorrentSeek: ((Long, Long) -> Unit)?,
)

/** The time, a bar with the buffered and played parts (tap or drag to seek) and the length. */
@Composable
private fun SeekBar(
    state: SeekState,
    isDragging: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    wasPlayingBeforeScrub: MutableState<Boolean>,
    modifier: Modifier,
) = with(state) {
    /**
     * A length that is not positive becomes 0, which hides the filled bars and shows "0:00".
     */
    val length = duration.longValue.takeIf { it > 0 } ?: 0L
    /**
     * The panel has a tap detector with an empty action, so taps beside the bar do not reach the
     * thirds beneath.
     */
    Row(
        modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).pointerInput(Unit, SeekBarNoOpTapHandler).padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(formatTime(currentPosition.longValue), color = Color.White)
        Box(
            Modifier.weight(1f).height(24.dp).padding(horizontal = 8.dp)
                .pointerInput(
                    exoPlayer,
                    SeekOnTapHandler(
                        duration, scope, bufferedPosition, isManuallySeeking, seekRetryCount, exoPlayer, isTorrentStream,
                        onTorrentSeek, maxBufferedPosition, hasError, playbackError, isBuffering, currentPosition, sliderValue,
                        skipResetJob,
                    ),
                )
                .pointerInput(
                    exoPlayer,
                    SeekDragHandler(
                        isDragging, isManuallySeeking, isPlaying, wasPlayingBeforeScrub, duration, sliderValue, currentPosition,
                        scope, bufferedPosition, exoPlayer, isTorrentStream, onTorrentSeek, maxBufferedPosition, hasError,
                        playbackError, isBuffering, skipResetJob,
                    ),
                )
                .semantics { contentDescription = "Seek bar" },
            contentAlignment = Alignment.CenterStart,
        ) {
            // The full-width faint track drawn under the buffered and played parts.
            Box(Modifier.fillMaxWidth().height(4.dp).background(Color.White.copy(alpha = 0.3f)))
            if (length > 0) {
                // The buffered width is a fraction of the length, so 60,000 of 240,000 ms fills a
                // quarter; coerceIn keeps it within the track.
                Box(Modifier.fillMaxWidth((bufferedPosition.longValue.toFloat() / length).coerceIn(0f, 1f)).height(4.dp).background(Color.White.copy(alpha = 0.5f)))
                // The played part uses sliderValue, so it follows a drag before the player has
                // moved.
                Box(Modifier.fillMaxWidth((sliderValue.floatValue / length).coerceIn(0f, 1f)).height(4.dp).background(Color.Red))
            }
        }
        // Shows the clamped length, so an unknown duration reads "0:00".
        Text(formatTime(length), color = Color.White)
    }
}

/** Minutes and seconds, e.g. 83000 ms as "1:23". */
private fun formatTime(ms: Long): String = "%d:%02d".format(ms / 60000, ms / 1000 % 60)

/**
 * A selected entry gets a check mark in front; the whole padded text is the click target.
 */
@Composable
private fun MenuEntry(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        if (selected) "✓ $label" else label,
        Modifier.clickable(onClick = onClick).padding(horizontal = 12.dp, vertical = 6.dp),
        color = Color.White,
    )
}

/** One server per hoster of the extension, in the extension's order, with the qualities it already lists. */
fun buildServerList(hosters: List<Hoster>?): List<ServerInfo> =
    hosters.orEmpty().map { ServerInfo(it.hosterName, it.hosterUrl, buildQualityOptions(it.videoList.orEmpty())) }

/** One option per video: its title, the resolution it names ("1080p") or else the title, and its address. */
fun buildQualityOptions(videos: List<Video>): List<QualityOption> =
    videos.map { QualityOption(it.videoTitle, Regex("\\d{3,4}p").find(it.videoTitle)?.value ?: it.videoTitle, it.videoUrl) }

/** The tracks in the preferred language first (a language such as "English (CC)" counts), the rest as they came. */
fun sortSubtitleTracks(tracks: List<Track>, preferredLanguage: String): List<Track> =
    tracks.sortedBy { if (it.lang.contains(preferredLanguage, ignoreCase = true)) 0 else 1 }

/** The subtitle format an address names; WebVTT when it names none. */
fun subtitleMimeType(url: String): String = when {
    // Matches anywhere in the address, including a query string, and .srt is tested first. For
    // example, "sub.ssa" gives SSA and "sub.vtt" falls through to WebVTT.
    url.contains(".srt") -> MimeTypes.APPLICATION_SUBRIP
    url.contains(".ass") || url.contains(".ssa") -> MimeTypes.TEXT_SSA
    else -> MimeTypes.TEXT_VTT
}

/**
 * Returns false when there is no connectivity service, no active network, or an active network
 * without internet capability. It does not check whether that network has been validated.
 */
fun isNetworkAvailable(context: Context): Boolean {
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
    return manager.getNetworkCapabilities(manager.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}
