package com.lanvilix.tensei

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.datasource.cache.CacheDataSource
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.stream.PlayerData
import com.lanvilix.tensei.torrent.TorrentEngine
import com.lanvilix.tensei.viewmodel.clearPlaybackPosition
import com.lanvilix.tensei.viewmodel.getCacheDataSourceFactory
import kotlinx.coroutines.CoroutineScope
import okhttp3.OkHttpClient

private fun playSelectedEpisode(
    media: AnimeMedia,
    model: MainViewModel,
    selectedHoster: MutableState<Hoster?>,
    selectedStream: MutableState<StreamEntry?>,
    extensionResult: MutableState<MainViewModel.ExtensionStreamResult?>,
    episodeIndex: MutableIntState,
    episodeCount: MutableIntState,
    loading: MutableState<Boolean>,
    seekPosition: MutableLongState,
    errorMessage: MutableState<String?>,
    scope: CoroutineScope,
    hostersList: MutableState<List<Hoster>>,
    streamsList: MutableState<List<StreamEntry>>,
    context: Context,
    serverList: MutableState<List<ServerInfo>>,
    engine: TorrentEngine,
    showControls: MutableState<Boolean>,
    showSettings: MutableState<Boolean>,
    showEpisodes: MutableState<Boolean>,
    showSubtitles: MutableState<Boolean>,
    showQuality: MutableState<Boolean>,
    isBuffering: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    isMuted: MutableState<Boolean>,
    isFullscreen: MutableState<Boolean>,
    retryCount: MutableIntState,
    position: MutableLongState,
    duration: MutableState<Long>,
    speed: MutableState<Float>,
    volume: MutableState<Float>,
    brightness: MutableState<Float>,
    subtitleOffset: MutableState<Long>,
    audioDelay: MutableState<Long>,
    aspect: MutableState<Int>,
    zoom: MutableState<Float>,
    rotation: MutableState<Float>,
    bitrate: MutableState<String?>,
    cacheSize: MutableState<String?>,
    bufferPercent: MutableIntState,
    downloadSpeed: MutableState<String?>,
    peers: MutableState<Int>,
    seeds: MutableState<Int>,
    trackingPercent: State<Int>,
    episodeWatched: MutableState<Boolean>,
    progressSaved: MutableState<Boolean>,
    index: Int,
) {
    mainScreenLoadAndPlayEpisode(model, selectedHoster, selectedStream, extensionResult, episodeIndex, episodeCount, loading, seekPosition, errorMessage, scope, hostersList, streamsList, context, serverList, engine, showControls, showSettings, showEpisodes, showSubtitles, showQuality, isBuffering, isPlaying, isMuted, isFullscreen, retryCount, position, duration, speed, volume, brightness, subtitleOffset, audioDelay, aspect, zoom, rotation, bitrate, cacheSize, bufferPercent, downloadSpeed, peers, seeds, trackingPercent, episodeWatched, progressSaved, media, index)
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
    hosters: MutableState<List<Hoster>>,
    serverList: MutableState<List<ServerInfo>>,
    streamList: MutableState<List<StreamEntry>>,
    extensionResult: MutableState<MainViewModel.ExtensionStreamResult?>,
) {
    // An open exit confirmation takes priority, and back only dismisses it.
    if (mainScreenLambda207(confirmExit)) {
        mainScreenLambda208(confirmExit, false)
    } else {
        // While any overlay is open, back goes to onNavigateBack and leaves the player state
        // untouched.
        if (mainScreenLambda204(overlayState) !is OverlayState.None) {
            onNavigateBack()
        } else {
            mainScreenLambda48(isPlaying, true)
            mainScreenLambda45(isLoading, false)
            mainScreenLambda57(searchQuery, null)
            mainScreenLambda153(httpClient, null)
            mainScreenLambda156(headers, emptyMap())
            mainScreenLambda138(hosters, null)
            mainScreenLambda168(serverList, emptyList())
            mainScreenLambda171(streamList, emptyList())
            mainScreenLambda180(extensionResult, null)
            // PlayerData is shared outside this composable, so its extension fields are cleared
            // with the local state. Otherwise the next playback would still see the last source,
            // episode and hosters.
            PlayerData.extensionSource = null
            PlayerData.extensionEpisode = null
            PlayerData.allHosters = emptyList()
        }
    }
}
