package com.lanvilix.tensei

import android.content.Context

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.QualityOption
import com.lanvilix.tensei.data.models.ServerInfo
import com.lanvilix.tensei.torrent.StreamEntry
import com.lanvilix.tensei.torrent.TorrentEngine
import com.lanvilix.tensei.torrent.TorrentStreamServer

import eu.kanade.tachiyomi.animesource.model.Hoster
import eu.kanade.tachiyomi.animesource.model.Track
import eu.kanade.tachiyomi.animesource.model.Video

import kotlinx.coroutines.CoroutineScope

import okhttp3.OkHttpClient

/**
 * Helper function to load episode title and then play the episode.
 */
internal suspend fun loadEpisodeTitleAndPlay(
    anime: AnimeMedia,
    episodeNumber: Int,
    viewModel: MainViewModel,
    currentEpisodeTitle: MutableState<String?>,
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
    scope: CoroutineScope
) {
    // Fetch and set episode title
    val tmdbTitle = getTmdbEpisodeTitle(viewModel, anime, episodeNumber)
    // The title is awaited and stored before playback starts, so the player already has it when
    // playSelectedEpisode runs. The trade-off is that a slow title lookup delays loading the
    // stream. The new value replaces any title left from the previous episode, so an old title
    // never carries over. If the lookup throws, nothing is assigned and playSelectedEpisode is
    // never called, so the episode does not play. The same currentEpisodeTitle state is handed on
    // to playSelectedEpisode, which may overwrite it later. Every other state holder is passed
    // through unchanged, and the only work done here is the title step. Keep this step ahead of
    // the playback call so the title is in place first.
    currentEpisodeTitle.value = tmdbTitle

    // Now play the episode
    playSelectedEpisode(
        media = anime,
        model = viewModel,
        isLoadingStream = isLoadingStream,
        isExtensionFlow = isExtensionFlow,
        isNoExtensionError = isNoExtensionError,
        isResolvingSource = isResolvingSource,
        isStreamReady = isStreamReady,
        isAutoRefreshing = isAutoRefreshing,
        currentMedia = currentMedia,
        currentEpisode = currentEpisode,
        totalEpisodes = totalEpisodes,
        streamError = streamError,
        extensionName = extensionName,
        currentCategory = currentCategory,
        requestedCategory = requestedCategory,
        preferredLanguage = preferredLanguage,
        currentLanguage = currentLanguage,
        currentServerName = currentServerName,
        currentVideoUrl = currentVideoUrl,
        currentReferer = currentReferer,
        currentSubtitleTracks = currentSubtitleTracks,
        currentSubtitleUrl = currentSubtitleUrl,
        currentQualityOptions = currentQualityOptions,
        currentQuality = currentQuality,
        currentEpisodeTitle = currentEpisodeTitle,
        playbackPosition = playbackPosition,
        torrentFileSize = torrentFileSize,
        pendingResume = pendingResume,
        showPlayer = showPlayer,
        currentServerIndex = currentServerIndex,
        isTorrentStream = isTorrentStream,
        extensionOkHttpClient = extensionOkHttpClient,
        extensionVideoHeaders = extensionVideoHeaders,
        extensionSourcePackage = extensionSourcePackage,
        extensionEpisodeNumber = extensionEpisodeNumber,
        extensionEpisodeUrl = extensionEpisodeUrl,
        extensionServers = extensionServers,
        extensionVideos = extensionVideos,
        extensionHosters = extensionHosters,
        pendingExtResult = pendingExtResult,
        torrentServer = torrentServer,
        engineListener = engineListener,
        torrentStreamEntries = torrentStreamEntries,
        engine = engine,
        context = context,
        scope = scope,
        index = episodeNumber
    )
}
