package com.lanvilix.tensei.ui.screens.player

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MimeTypes
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import com.lanvilix.tensei.api.AnimeSkipService
import com.lanvilix.tensei.data.models.EpisodeTimestamps
import com.lanvilix.tensei.data.models.QualityOption
import com.lanvilix.tensei.data.models.ServerInfo
import eu.kanade.tachiyomi.animesource.model.Hoster
import eu.kanade.tachiyomi.animesource.model.Track
import eu.kanade.tachiyomi.animesource.model.Video
import kotlinx.coroutines.delay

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
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // A quality pick plays its own address in place of videoUrl until the episode or server changes.
    val playingUrl = remember(videoUrl) { mutableStateOf(videoUrl) }
    val selectedQuality = remember(videoUrl) { mutableStateOf(currentQuality) }
    val qualitySeek = remember { mutableStateOf<Long?>(null) }
    val factory = rememberUpdatedState(cacheFactoryProvider)
    val exoPlayer = remember {
        ExoPlayer.Builder(context).setMediaSourceFactory(
            DefaultMediaSourceFactory(DataSource.Factory { factory.value(playingUrl.value).createDataSource() })
        ).build()
    }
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
    val selectedSubtitleIndex = remember(subtitleTracks) { mutableIntStateOf(0) }
    val hasTriggeredProgressUpdate = remember { mutableStateOf(false) }
    val currentPosition = remember { mutableLongStateOf(0L) }
    val duration = remember { mutableLongStateOf(0L) }
    val sliderValue = remember { mutableFloatStateOf(0f) }
    val isPlaying = remember { mutableStateOf(false) }
    val isBuffering = remember { mutableStateOf(false) }
    val isDragging = remember { mutableStateOf(false) }
    val isManuallySeeking = remember { mutableStateOf(false) }
    val controlsVisible = remember { mutableStateOf(true) }
    val embeddedSubtitleTracks = remember { mutableStateOf(emptyList<EmbeddedSubtitleTrack>()) }
    val autoRetryServers = remember { mutableSetOf<String>() }
    val pendingAutoRetry = remember { mutableStateOf<String?>(null) }
    val pendingQualityChange = remember { mutableStateOf<String?>(null) }
    val savedPositionForQuality = remember { mutableLongStateOf(0L) }
    val serverChangeTrigger = remember { mutableIntStateOf(0) }
    val menu = remember { mutableStateOf("") }
    val actualEpisodeLength = remember(currentEpisode) { mutableStateOf<Int?>(null) }
    val episodeTimestamps = remember(currentEpisode) { mutableStateOf<EpisodeTimestamps?>(null) }
    val hasFetchedTimestamps = remember(currentEpisode) { mutableStateOf(false) }
    val isFetchingTimestamps = remember { mutableStateOf(false) }
    val effectiveTimestamps = remember { derivedStateOf { episodeTimestamps.value ?: EpisodeTimestamps() } }
    val showSkipOpeningButton = remember { mutableStateOf(false) }
    val showSkipEndingButton = remember { mutableStateOf(false) }

    BackHandler(onBack = onClose)
    LaunchedEffect(playingUrl.value, subtitleUrl, subtitleTracks, selectedSubtitleIndex.intValue, subtitlesEnabled.value) {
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
        if (pendingSeekPosition != null) onResumeActionComplete(null)
        while (!hasRestoredPosition.value) {
            restorePlayback(exoPlayer, hasPlaybackStarted, hasRestoredPosition)
            delay(250)
        }
    }
    DisposableEffect(exoPlayer, playingUrl.value, extensionServers, currentServerName, currentEpisode) {
        val listener = PlayerScreenExoPlayerListener(
            isPlaying, hasPlaybackStarted, isBuffering, embeddedSubtitleTracks, playingUrl.value, false, null, exoPlayer,
            onExtensionServerChange, extensionServers, autoRetryServers, currentServerName, onRefreshStream,
            onInvalidateStreamCache, isChangingServer, isInitialLoading, context, isOffline, hasError, playbackError,
            isManuallySeeking, seekRetryCount, currentPosition, pendingAutoRetry, controlsVisible, onClearPlaybackPosition,
            animeId, currentEpisode, autoPlayNextEpisode, onNextEpisode, isLatestEpisode, pendingQualityChange,
            savedPositionForQuality,
        )
        exoPlayer.addListener(listener)
        onDispose { exoPlayer.removeListener(listener) }
    }
    LaunchedEffect(pendingAutoRetry.value) {
        executeAutoRetry(
            exoPlayer, extensionServers, onExtensionServerChange, currentServerName, pendingAutoRetry, isChangingServer,
            hasPlaybackStarted, hasError, playbackError, onSavePosition, {}, scope, { _, _ -> }, serverChangeTrigger,
        )
    }
    LaunchedEffect(exoPlayer) {
        pollPlaybackState(
            exoPlayer, isDragging, isManuallySeeking, currentPosition, duration, bufferedPosition, maxBufferedPosition,
            sliderValue, actualEpisodeLength,
        )
    }
    LaunchedEffect(playingUrl.value) { reportPlaybackProgress(exoPlayer, onProgressUpdate, hasTriggeredProgressUpdate) }
    LaunchedEffect(currentEpisode, hasPlaybackStarted.value) { prefetchNextExtensionEpisode(extensionServers, onPrefetchNext, hasPlaybackStarted) }
    // Saved every few seconds, so a reopened episode starts where it was left.
    LaunchedEffect(currentEpisode) {
        while (true) {
            delay(5000)
            if (exoPlayer.currentPosition > 0) onSavePosition(exoPlayer.currentPosition, exoPlayer.duration)
        }
    }
    fetchAndStoreTimestamps(
        null, actualEpisodeLength, hasFetchedTimestamps, isFetchingTimestamps, malId, remember { AnimeSkipService() },
        currentEpisode, animeName, animeYear, animeId, episodeTimestamps,
    )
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

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        AndroidView({ PlayerView(it).apply { useController = false } }, Modifier.fillMaxSize()) { it.player = exoPlayer }
        Column(Modifier.fillMaxSize().padding(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("$animeName - Episode $currentEpisode", Modifier.weight(1f), color = Color.White)
                TextButton(onClick = onClose) { Text("Close") }
            }
            Row {
                onPreviousEpisode?.let { TextButton(onClick = it) { Text("Previous") } }
                TextButton(onClick = { menu.value = if (menu.value == "servers") "" else "servers" }) { Text(currentServerName) }
                TextButton(onClick = { menu.value = if (menu.value == "quality") "" else "quality" }) { Text("Quality") }
                TextButton(onClick = { menu.value = if (menu.value == "subtitles") "" else "subtitles" }) { Text("Subtitles") }
                onNextEpisode?.let { TextButton(onClick = it) { Text("Next") } }
            }
            when (menu.value) {
                "servers" -> extensionServers.forEach { server ->
                    MenuEntry(server.name, server.name == currentServerName) {
                        menu.value = ""
                        isChangingServer.value = true
                        onSavePosition(exoPlayer.currentPosition, exoPlayer.duration)
                        onExtensionServerChange(server.name)
                    }
                }
                "quality" -> (qualityOptions.ifEmpty { extensionServers.find { it.name == currentServerName }?.qualities.orEmpty() })
                    .forEach { option ->
                        MenuEntry(option.name, option.name == selectedQuality.value) {
                            menu.value = ""
                            selectedQuality.value = option.name
                            qualitySeek.value = exoPlayer.currentPosition
                            playingUrl.value = option.url
                        }
                    }
                "subtitles" -> {
                    MenuEntry("Off", !subtitlesEnabled.value) { menu.value = ""; subtitlesEnabled.value = false }
                    subtitleTracks.forEachIndexed { index, track ->
                        MenuEntry(track.lang, subtitlesEnabled.value && index == selectedSubtitleIndex.intValue) {
                            menu.value = ""
                            qualitySeek.value = exoPlayer.currentPosition
                            subtitlesEnabled.value = true
                            selectedSubtitleIndex.intValue = index
                        }
                    }
                }
            }
            if (isLoading || isChangingServer.value) Text("Loading…", color = Color.White)
            playbackError.value?.let { Text(it, color = Color.White) }
        }
        Row(Modifier.align(Alignment.BottomEnd).padding(16.dp)) {
            val timestamps = effectiveTimestamps.value
            if (showSkipOpeningButton.value) TextButton(onClick = {
                exoPlayer.seekTo(timestamps.introEnd!! * 1000L)
                hasSkippedIntro.value = true
            }) { Text("Skip Intro") }
            if (showSkipEndingButton.value && onNextEpisode != null) TextButton(onClick = onNextEpisode) { Text("Skip Outro") }
        }
    }
}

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
    url.contains(".srt") -> MimeTypes.APPLICATION_SUBRIP
    url.contains(".ass") || url.contains(".ssa") -> MimeTypes.TEXT_SSA
    else -> MimeTypes.TEXT_VTT
}

fun isNetworkAvailable(context: Context): Boolean {
    val manager = context.getSystemService(ConnectivityManager::class.java) ?: return false
    return manager.getNetworkCapabilities(manager.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true
}
