package com.lanvilix.tensei

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.EpisodeStreams
import com.lanvilix.tensei.data.models.QualityOption
import com.lanvilix.tensei.data.models.ServerInfo
import com.lanvilix.tensei.stream.PlayerData
import com.lanvilix.tensei.torrent.StreamEntry
import com.lanvilix.tensei.torrent.TorrentEngine
import com.lanvilix.tensei.torrent.TorrentStreamServer
import com.lanvilix.tensei.ui.screens.player.PlayerScreen
import com.lanvilix.tensei.viewmodel.clearPlaybackPosition
import com.lanvilix.tensei.viewmodel.savePlaybackPosition
import com.lanvilix.tensei.viewmodel.setAutoPlayNextEpisode
import com.lanvilix.tensei.viewmodel.setSwipeBrightness
import com.lanvilix.tensei.viewmodel.setSwipeSwap
import com.lanvilix.tensei.viewmodel.setSwipeVolume
import eu.kanade.tachiyomi.animesource.model.Hoster
import eu.kanade.tachiyomi.animesource.model.Track
import eu.kanade.tachiyomi.animesource.model.Video
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

/**
 * Binds the player's state holders and callbacks to PlayerScreen. The lambdas are remembered and
 * receive the MutableState holders themselves, so they read the latest values when invoked rather
 * than values captured at the time they were created.
 */
@Composable
private fun PlayerUi(
    media: AnimeMedia,
    onPrevious: () -> Unit,
    totalEpisodes: Int,
    onNext: () -> Unit,
    torrentServer: MutableState<TorrentStreamServer?>,
    torrentEngine: TorrentEngine,
    viewModel: MainViewModel,
    scope: CoroutineScope,
    extensionResults: Map<Int, MainViewModel.ExtensionStreamResult>,
    context: Context,
    sourceKey: State<String>,
    videoUrl: MutableState<String?>,
    selectedSource: MutableState<String>,
    selectedAudio: MutableState<String>,
    subtitleTracks: MutableState<List<Track>>,
    currentEpisode: MutableIntState,
    playbackIndex: MutableIntState,
    subtitleLanguage: MutableState<String>,
    autoPlay: MutableState<Boolean>,
    episodeStreams: MutableState<EpisodeStreams>,
    selectedQualityId: MutableState<String>,
    playbackError: MutableState<String>,
    isResolving: MutableState<Boolean>,
    isExtensionLoading: MutableState<Boolean>,
    statusText: MutableState<String>,
    bufferedPercent: State<Int>,
    peerCount: State<Int>,
    positionMs: MutableLongState,
    resumePositionMs: MutableState<Long?>,
    torrentFileName: MutableState<String>,
    totalSeeders: MutableState<Int>,
    leechers: MutableState<Int>,
    fileIndex: MutableState<Int>,
    downloadSpeed: MutableState<Int>,
    controlsVisible: State<Boolean>,
    lockedOrientation: State<Boolean>,
    fullscreen: State<Boolean>,
    swipeVolume: State<Boolean>,
    swipeBrightness: State<Boolean>,
    swipeSwap: State<Boolean>,
    isLive: State<Boolean>,
    autoSkip: State<Boolean>,
    skipSeconds: State<Int>,
    showLoadingOverlay: MutableState<Boolean>,
    httpClient: MutableState<OkHttpClient?>,
    requestHeaders: MutableState<Map<String, String>>,
    servers: MutableState<List<ServerInfo>>,
    selectedServerName: MutableState<String>,
    lastSeekMs: MutableLongState,
    isLoadingEpisode: MutableState<Boolean>,
    pendingPrefetch: MutableState<Boolean>,
    currentMedia: MutableState<AnimeMedia?>,
    currentServerId: MutableState<String>,
    extensionResult: MutableState<MainViewModel.ExtensionStreamResult?>,
    currentEpisodeKey: MutableState<String>,
    isTorrentReady: MutableState<Boolean>,
    isSeeking: MutableState<Boolean>,
    engineListener: MutableState<TorrentEngine.EngineListener>,
    qualityOptions: MutableState<List<QualityOption>>,
    retryCount: MutableIntState,
    hosters: MutableState<List<Hoster>?>,
    streamEntries: MutableState<List<StreamEntry>>,
    videos: MutableState<List<Video>>,
    extensionFallback: MutableState<MainViewModel.ExtensionStreamResult>,
    isFallback: MutableState<Boolean>,
    isCached: MutableState<Boolean>,
    selectedIndex: MutableIntState,
    lastError: MutableState<String>,
    cacheKey: MutableState<String>,
    forceReload: MutableState<Boolean>,
    serverIndex: MutableIntState,
) {
    // Seek requests are only wired while the torrent stream server is running
    val onTorrentSeek: ((Long, Long) -> Unit)? = if (torrentServer.value != null) {
        // Seek ranges are forwarded with lastSeekMs so onEngineProgress can track the most recent
        // seek. Keyed on torrentEngine so a new engine gets a fresh callback.
        remember(torrentEngine) {
            { start: Long, end: Long -> onEngineProgress(torrentEngine, lastSeekMs, start, end) }
        }
    } else {
        null
    }

    // A non-null position finishes the episode load. A null clears the pending resume but leaves
    // isLoadingEpisode as it is.
    val onResumeActionComplete = remember {
        { position: Long? ->
            resumePositionMs.value = position
            if (position != null) {
                isLoadingEpisode.value = false
            }
        }
    }
    val onSwipeVolumeChange = remember(viewModel) {
        { enabled: Boolean -> viewModel.setSwipeVolume(enabled) }
    }
    val onSwipeBrightnessChange = remember(viewModel) {
        { enabled: Boolean -> viewModel.setSwipeBrightness(enabled) }
    }
    val onSwipeSwapChange = remember(viewModel) {
        { enabled: Boolean -> viewModel.setSwipeSwap(enabled) }
    }
    // currentEpisode is read on each call, so positions are saved against the episode playing when
    // the save happens, even though the lambda is only rebuilt when viewModel or media changes.
    val onSavePosition = remember(viewModel, media) {
        { position: Long, duration: Long ->
            viewModel.savePlaybackPosition(media.id, currentEpisode.intValue, position, duration)
        }
    }
    // The first Int argument is ignored. Only the episode number passed in is cleared for this
    // media.
    val onClearPosition = remember(viewModel, media) {
        { _: Int, episode: Int -> viewModel.clearPlaybackPosition(media.id, episode) }
    }
    val onPositionUpdated = remember {
        { position: Long -> positionMs.longValue = position }
    }
    // The keys include extensionResults and totalEpisodes, so selection always uses the current
    // result map and episode count.
    val onEpisodeSelected = remember(viewModel, media, totalEpisodes, scope, extensionResults) {
        { episode: Int ->
            onEpisodeSelected(
                viewModel, media, totalEpisodes, currentEpisode, pendingPrefetch, scope, currentMedia,
                extensionResults, currentServerId, extensionResult, episode
            )
        }
    }
    // Keyed only on viewModel. The media, episode and error come from state holders read at call
    // time.
    val onPlaybackFailed = remember(viewModel) {
        { onPlaybackError(currentMedia, viewModel, currentEpisode, playbackError, videoUrl) }
    }
    val onInvalidateCurrentCache = remember(viewModel) {
        { invalidateCurrentStreamCache(currentMedia, viewModel, currentEpisode, playbackError, videoUrl) }
    }
    // Reloads the current episode unless a load is already running
    val onRetry = remember(viewModel, scope, torrentEngine, context, sourceKey) {
        {
            // The isLoadingEpisode check stops repeated retry taps from starting overlapping loads
            // of the same episode.
            if (!isLoadingEpisode.value) {
                isLoadingEpisode.value = true
                val current = currentMedia.value
                if (current != null) {
                    // The episode is read from currentEpisode at tap time, so a retry always
                    // reloads the episode currently shown.
                    loadAndPlayEpisode(
                        viewModel, isLoadingEpisode, resumePositionMs, currentMedia, currentEpisode,
                        playbackIndex, currentEpisodeKey, positionMs, isTorrentReady, scope, isSeeking, autoPlay,
                        context, torrentServer, torrentEngine, engineListener, videoUrl, selectedSource,
                        subtitleLanguage, subtitleTracks, selectedAudio, qualityOptions, torrentFileName,
                        selectedQualityId, retryCount, lastSeekMs, playbackError, requestHeaders, httpClient,
                        hosters, servers, streamEntries, videos, extensionFallback, isFallback, isCached,
                        currentServerId, selectedIndex, lastError, selectedServerName, cacheKey, sourceKey,
                        statusText, forceReload, current, currentEpisode.intValue, true
                    )
                }
            }
        }
    }
    // Each URL gets a cache factory built from the current httpClient and requestHeaders holders.
    val cacheFactoryProvider = remember(viewModel) {
        { url: String -> createCacheFactory(viewModel, httpClient, requestHeaders, url) }
    }
    // Resets the player state when the player is closed
    val onClose = remember {
        {
            // The overlay is shown again so the next player session starts behind the loading
            // screen instead of a stale frame.
            showLoadingOverlay.value = true
            isTorrentReady.value = false
            videoUrl.value = null
            resumePositionMs.value = null
            httpClient.value = null
            requestHeaders.value = emptyMap()
            hosters.value = null
            servers.value = emptyList()
            streamEntries.value = emptyList()
            extensionResult.value = null
            // PlayerData is shared outside this composable. Clearing its extension fields stops
            // the next session from picking up this session's source, episode or hosters.
            PlayerData.extensionSource = null
            PlayerData.extensionEpisode = null
            PlayerData.allHosters = emptyList()
        }
    }
    val onLoadingOverlayChange = remember {
        { visible: Boolean -> showLoadingOverlay.value = visible }
    }
    // The server change is resolved through the extension hosters, with the tapped hoster name as
    // the final argument.
    val onServerChange = remember(scope, viewModel, context) {
        { hosterName: String ->
            handleExtensionServerChange(
                hosters, servers, videoUrl, selectedQualityId, playbackError, streamEntries, requestHeaders,
                selectedSource, serverIndex, scope, viewModel, context, autoPlay, selectedAudio, qualityOptions,
                torrentFileName, httpClient, hosterName
            )
        }
    }
    // Prefetch reads the current media and episode from state when invoked.
    val onPrefetchNext = remember(viewModel, scope, extensionResults) {
        {
            prefetchExtensionNextEpisode(
                viewModel, scope, currentMedia, extensionResults, currentEpisode, currentServerId, extensionResult
            )
        }
    }
    val onAutoPlayNextChange = remember(viewModel) {
        { enabled: Boolean -> viewModel.setAutoPlayNextEpisode(enabled) }
    }

    // The caller must only compose this while videoUrl holds a value. The !! throws if it is null.
    PlayerScreen(
        videoUrl.value!!,
        selectedSource.value,
        selectedAudio.value,
        subtitleTracks.value,
        currentEpisode.intValue,
        playbackIndex.intValue,
        media.title,
        subtitleLanguage.value,
        media.id,
        media.malId ?: 0,
        media.year,
        autoPlay.value,
        episodeStreams.value,
        selectedQualityId.value,
        playbackError.value,
        isResolving.value && !isExtensionLoading.value,
        statusText.value,
        bufferedPercent.value,
        peerCount.value,
        controlsVisible.value,
        lockedOrientation.value,
        fullscreen.value,
        positionMs.longValue,
        resumePositionMs.value,
        onResumeActionComplete,
        torrentFileName.value,
        totalEpisodes in 1..currentEpisode.intValue,
        isLive.value,
        autoSkip.value,
        skipSeconds.value,
        swipeVolume.value,
        swipeBrightness.value,
        swipeSwap.value,
        onSwipeVolumeChange,
        onSwipeBrightnessChange,
        onSwipeSwapChange,
        totalSeeders.value,
        leechers.value,
        fileIndex.value,
        downloadSpeed.value,
        onSavePosition,
        onClearPosition,
        onPositionUpdated,
        onEpisodeSelected,
        if (currentEpisode.intValue > 1) onPrevious else null,
        if (currentEpisode.intValue < totalEpisodes) onNext else null,
        null,
        onPlaybackFailed,
        onInvalidateCurrentCache,
        onRetry,
        null,
        cacheFactoryProvider,
        onClose,
        showLoadingOverlay.value,
        onLoadingOverlayChange,
        httpClient.value,
        requestHeaders.value,
        servers.value,
        selectedServerName.value,
        onServerChange,
        onPrefetchNext,
        onAutoPlayNextChange,
        torrentServer.value != null,
        onTorrentSeek,
    )
}
