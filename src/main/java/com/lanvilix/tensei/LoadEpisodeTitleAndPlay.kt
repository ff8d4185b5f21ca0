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
private suspend fun loadEpisodeTitleAndPlay(
    anime: AnimeMedia,
    episodeNumber: Int,
    viewModel: MainViewModel,
    currentEpisodeTitle: MutableState<String?>,
    isAutoRefreshing: MutableState<Boolean>,
    pendingSeekPosition: MutableState<Long>,
    currentAnime: MutableState<AnimeMedia?>,
    currentEpisode: MutableIntState,
    totalEpisodes: MutableIntState,
    streamError: MutableState<String?>,
    savedPlaybackPosition: MutableLongState,
    showPlayer: MutableState<Boolean>,
    scope: CoroutineScope,
    isExtensionFlow: MutableState<Boolean>,
    isLoadingStream: MutableState<Boolean>,
    context: Context,
    torrentStreamServer: MutableState<TorrentStreamServer?>,
    torrentEngine: TorrentEngine,
    currentTorrentListener: MutableState<TorrentEngine.EngineListener?>,
    currentVideoUrl: MutableState<String?>,
    currentReferer: MutableState<String?>,
    currentSubtitleTracks: MutableState<List<Track>>,
    currentSubtitleUrl: MutableState<String?>,
    currentQualityOptions: MutableState<List<QualityOption>>,
    currentQuality: MutableState<String?>,
    currentServerName: MutableState<String?>,
    currentServerIndex: MutableIntState,
    currentTorrentFileSize: MutableLongState,
    currentCategory: MutableState<String?>,
    extensionVideoHeaders: MutableState<Map<String?, String?>?>,
    extensionOkHttpClient: MutableState<OkHttpClient?>,
    extensionHosters: MutableState<List<Hoster>>,
    extensionServers: MutableState<List<ServerInfo>>,
    extensionStreamEntries: MutableState<List<StreamEntry>>,
    extensionVideos: MutableState<List<Video>>,
    pendingExtResult: MutableState<MainViewModel.ExtensionStreamResult?>,
    showExtHosterDialog: MutableState<Boolean>,
    showExtVideoDialog: MutableState<Boolean>,
    extensionSourcePackage: MutableState<String?>,
    extensionEpisodeNumber: MutableIntState,
    extensionEpisodeUrl: MutableState<String?>,
    extensionName: MutableState<String?>,
    actualCategory: MutableState<String?>,
    preferredCategory: State<String>,
    requestedCategory: MutableState<String?>,
    showNoExtDialog: MutableState<Boolean>
) {
    // Fetch and set episode title
    val tmdbTitle = getTmdbEpisodeTitle(viewModel, anime, episodeNumber)
    // The title is awaited and stored before playback starts, so the player already has it when
    // loadAndPlayEpisode runs. The trade-off is that a slow title lookup delays loading the
    // stream. The new value replaces any title left from the previous episode, so an old title
    // never carries over. If the lookup throws, nothing is assigned and loadAndPlayEpisode is
    // never called, so the episode does not play. The same currentEpisodeTitle state is handed on
    // to loadAndPlayEpisode, which may overwrite it later. Every other state holder is passed
    // through unchanged, and the only work done here is the title step. Keep this step ahead of
    // the playback call so the title is in place first.
    currentEpisodeTitle.value = tmdbTitle

    // Now play the episode
    loadAndPlayEpisode(
        viewModel = viewModel,
        isAutoRefreshing = isAutoRefreshing,
        pendingSeekPosition = pendingSeekPosition,
        currentAnime = currentAnime,
        currentEpisode = currentEpisode,
        totalEpisodes = totalEpisodes,
        streamError = streamError,
        savedPlaybackPosition = savedPlaybackPosition,
        showPlayer = showPlayer,
        scope = scope,
        isExtensionFlow = isExtensionFlow,
        isLoadingStream = isLoadingStream,
        context = context,
        torrentStreamServer = torrentStreamServer,
        torrentEngine = torrentEngine,
        currentTorrentListener = currentTorrentListener,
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
        currentCategory = currentCategory,
        extensionVideoHeaders = extensionVideoHeaders,
        extensionOkHttpClient = extensionOkHttpClient,
        extensionHosters = extensionHosters,
        extensionServers = extensionServers,
        extensionStreamEntries = extensionStreamEntries,
        extensionVideos = extensionVideos,
        pendingExtResult = pendingExtResult,
        showExtHosterDialog = showExtHosterDialog,
        showExtVideoDialog = showExtVideoDialog,
        extensionSourcePackage = extensionSourcePackage,
        extensionEpisodeNumber = extensionEpisodeNumber,
        extensionEpisodeUrl = extensionEpisodeUrl,
        extensionName = extensionName,
        actualCategory = actualCategory,
        preferredCategory = preferredCategory,
        requestedCategory = requestedCategory,
        showNoExtDialog = showNoExtDialog,
        anime = anime,
        episodeNumber = episodeNumber
    )
}
