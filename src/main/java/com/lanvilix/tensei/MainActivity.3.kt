package com.lanvilix.tensei

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.util.toast
import com.lanvilix.tensei.viewmodel.getPlaybackPosition
import com.lanvilix.tensei.viewmodel.playEpisodeWithExtension
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.yield

/**
 * Entry point for playing an episode. It resets the shared state, then picks the torrent flow when
 * streamMethod is "magnet" and the extension flow for any other value.
 */
private fun mainScreenLoadAndPlayEpisode(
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
    currentCategory: MutableState<String>,
    actualCategory: MutableState<String?>,
    requestedCategory: MutableState<String?>,
    preferredCategory: State<String>,
    currentServerName: MutableState<String?>,
    currentVideoUrl: MutableState<String?>,
    currentReferer: MutableState<String?>,
    currentSubtitleTracks: MutableState<List<eu.kanade.tachiyomi.animesource.model.Track>>,
    currentSubtitleUrl: MutableState<String?>,
    currentQualityOptions: MutableState<List<com.lanvilix.tensei.data.models.QualityOption>>,
    currentQuality: MutableState<String?>,
    currentEpisodeTitle: MutableState<String>,
    playbackPosition: MutableLongState,
    resumePosition: MutableLongState,
    pendingResume: MutableState<Long?>,
    showPlayer: MutableState<Boolean>,
    currentServerIndex: MutableIntState,
    extensionOkHttpClient: MutableState<okhttp3.OkHttpClient?>,
    extensionVideoHeaders: MutableState<Map<String, String>>,
    extensionSourcePackage: MutableState<String?>,
    extensionEpisodeNumber: MutableIntState,
    extensionEpisodeUrl: MutableState<String?>,
    extensionServers: MutableState<List<com.lanvilix.tensei.data.models.ServerInfo>>,
    extensionVideos: MutableState<List<eu.kanade.tachiyomi.animesource.model.Video>?>,
    extensionHosters: MutableState<List<eu.kanade.tachiyomi.animesource.model.Hoster>?>,
    pendingExtResult: MutableState<MainViewModel.ExtensionStreamResult?>,
    torrentServer: MutableState<com.lanvilix.tensei.torrent.TorrentStreamServer?>,
    engineListener: MutableState<com.lanvilix.tensei.torrent.TorrentEngine.EngineListener?>,
    torrentStreamEntries: MutableState<List<com.lanvilix.tensei.torrent.StreamEntry>?>,
    engine: com.lanvilix.tensei.torrent.TorrentEngine,
    context: android.content.Context,
    scope: kotlinx.coroutines.CoroutineScope,
    media: AnimeMedia,
    episode: Int,
    isAutoRefresh: Boolean = false,
) {
    val method = model.streamMethod.value
    android.util.Log.d("Playback", "loadAndPlayEpisode: anime=${media.id} ep=$episode method=$method autoRefresh=$isAutoRefresh")
    // A manual load cancels any auto refresh in progress and drops a pending resume. An auto
    // refresh keeps both so playback can continue from where it was.
    if (!isAutoRefresh) {
        isAutoRefreshing.value = false
        pendingResume.value = null
    }
    currentMedia.value = media
    currentEpisode.intValue = episode
    totalEpisodes.intValue = media.totalEpisodes
    // Clearing the error before either flow starts keeps a failure from an earlier episode from
    // showing for this one.
    streamError.value = null
    // Loads the saved position for this anime and episode before either flow starts, so both flows
    // see it.
    playbackPosition.longValue = model.getPlaybackPosition(media.id, episode)
    // The player is hidden only for a manual load. During an auto refresh it stays visible while
    // the stream is fetched again.
    if (!isAutoRefresh) {
        showPlayer.value = false
    }

    if (method == "magnet") {
        mainScreenLoadAndPlayEpisodeTensei(
            scope                  = scope,
            isAutoRefreshing       = isAutoRefreshing,
            isExtensionFlow        = isExtensionFlow,
            isLoadingStream        = isLoadingStream,
            model                  = model,
            context                = context,
            torrentServer          = torrentServer,
            engine                 = engine,
            streamError            = streamError,
            engineListener         = engineListener,
            currentVideoUrl        = currentVideoUrl,
            currentReferer         = currentReferer,
            currentEpisodeTitle    = currentEpisodeTitle,
            currentSubtitleTracks  = currentSubtitleTracks,
            currentSubtitleUrl     = currentSubtitleUrl,
            currentQualityOptions  = currentQualityOptions,
            currentQuality         = currentQuality,
            currentServerName      = currentServerName,
            currentServerIndex     = currentServerIndex,
            resumePosition         = resumePosition,
            showPlayer             = showPlayer,
            currentCategory        = currentCategory,
            extensionVideoHeaders  = extensionVideoHeaders,
            extensionOkHttpClient  = extensionOkHttpClient,
            extensionHosters       = extensionHosters,
            extensionServers       = extensionServers,
            torrentStreamEntries   = torrentStreamEntries,
            media                  = media,
            episode                = episode,
            isAutoRefresh          = isAutoRefresh,
        )
        // Return so the extension flow below never runs for magnet playback.
        return
    }

    // Extension flow
    mainScreenLoadAndPlayEpisodeAniyomi(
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
        actualCategory        = actualCategory,
        preferredCategory     = preferredCategory,
        requestedCategory     = requestedCategory,
        currentQualityOptions = currentQualityOptions,
        currentQuality        = currentQuality,
        currentServerIndex    = currentServerIndex,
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
 * Returns a display title for the episode and never throws. Any missing, empty or failed lookup
 * becomes "Episode N", for example "Episode 5" for episode 5.
 */
internal suspend fun mainScreenGetTmdbEpisodeTitle(
    model: MainViewModel,
    media: AnimeMedia,
    episode: Int,
): String {
    // The cache is checked first. When nothing is cached, or the cached list has no non-empty
    // title for this episode, the network fetch below runs.
    model.getCachedTmdbEpisodes(media.id)?.let { cached ->
        val title = cached.firstOrNull { it.episode == episode }?.title?.takeIf { it.isNotEmpty() }
        // A cached title that sanitizes to null returns the fallback at once and does not try the
        // fetch.
        if (title != null) return mainScreenSanitizeEpisodeTitle(title) ?: "Episode $episode"
    }
    // Any exception from the fetch is turned into the fallback title instead of being passed on to
    // the caller.
    return try {
        val episodes = model.fetchTmdbEpisodes(
            media.title,
            media.id,
            media.year,
            media.format
        )
        mainScreenSanitizeEpisodeTitle(episodes.find { it.episode == episode }?.title) ?: "Episode $episode"
    } catch (e: Exception) {
        "Episode $episode"
    }
}
