package com.lanvilix.tensei

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.QualityOption
import com.lanvilix.tensei.data.models.ServerInfo
import com.lanvilix.tensei.playback.buildTenseiServerList
import com.lanvilix.tensei.playback.pickTenseiSubtitleUrl
import com.lanvilix.tensei.playback.selectPreferredTenseiStream
import com.lanvilix.tensei.stream.PlayerData
import com.lanvilix.tensei.torrent.StreamEntry
import com.lanvilix.tensei.torrent.StreamUrlResult
import com.lanvilix.tensei.torrent.TorrentEngine
import com.lanvilix.tensei.torrent.TorrentStreamServer
import com.lanvilix.tensei.util.toast
import com.lanvilix.tensei.viewmodel.fetchStreamUrlForEpisode
import com.lanvilix.tensei.viewmodel.getMagnetForEpisode
import eu.kanade.tachiyomi.animesource.model.Hoster
import eu.kanade.tachiyomi.animesource.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

/**
 * Resolves the episode's magnet and picks a path: a non-empty magnet plays as a torrent, an empty
 * one falls back to a direct stream URL, and null reports that no link was found.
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
    currentVideoUrl: MutableState<String>,
    currentReferer: MutableState<String>,
    currentEpisodeTitle: MutableState<String?>,
    currentSubtitleTracks: MutableState<List<Track>>,
    currentSubtitleUrl: MutableState<String?>,
    currentQualityOptions: MutableState<List<QualityOption>?>,
    currentQuality: MutableState<String>,
    currentServerName: MutableState<String?>,
    currentServerIndex: MutableIntState,
    currentTorrentFileSize: MutableLongState,
    showPlayer: MutableState<Boolean>,
    currentCategory: MutableState<String>,
    extensionVideoHeaders: MutableState<Map<String, String>?>,
    extensionOkHttpClient: MutableState<OkHttpClient?>,
    extensionHosters: MutableState<List<Hoster>?>,
    extensionServers: MutableState<List<ServerInfo>>,
    extensionStreamEntries: MutableState<List<StreamEntry>?>,
    media: AnimeMedia,
    episode: Int,
    isAutoRefresh: Boolean = false,
) {
    // A second auto-refresh is dropped while one is still running; manual calls are never blocked
    // by this flag.
    if (isAutoRefresh && isAutoRefreshing.value) return
    // The flag is set before launching and cleared only at the end of the coroutine, so
    // overlapping auto-refreshes cannot start between the two.
    if (isAutoRefresh) isAutoRefreshing.value = true

    isExtensionFlow.value = false
    isLoadingStream.value = true

    scope.launch {
        // Suspends once so other queued work on the scope's dispatcher runs before the fetches
        // begin.
        kotlinx.coroutines.yield()

        val magnet = viewModel.getMagnetForEpisode(media.id, episode)
        val magnetUri = withContext(Dispatchers.IO) {
            fetchMagnetUri(magnet, viewModel, media, episode)
        }
        
        Log.d("Playback", "loadAndPlayEpisodeTensei: magnetUri=${magnetUri?.take(60)} isEmpty=${magnetUri?.isEmpty()}")
        if (magnetUri != null && magnetUri.isNotEmpty()) {
            Log.d("Playback", "loadAndPlayEpisodeTensei: calling playTorrent")
            // A failed offset lookup falls back to 0 so the torrent still plays.
            val episodeOffset = try {
                withContext(Dispatchers.IO) {
                    fetchEpisodeOffset(viewModel, media)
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
            // A missing stream result or missing subtitle list starts playback with no subtitles.
            val initialSubtitles = fetchedStreamResult?.subtitles ?: emptyList()
            playTorrent(
                torrentStreamServer = torrentStreamServer,
                engine = engine,
                isLoadingStream = isLoadingStream,
                streamError = streamError,
                currentTorrentListener = currentTorrentListener,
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
                magnetUri = magnetUri,
                media = media,
                episode = episode,
                initialSubtitles = initialSubtitles,
                episodeOffset = episodeOffset
            )
        } else if (magnetUri != null) {
            // Empty magnet: fall back to a direct stream URL
            Log.d("Playback", "loadAndPlayEpisodeTensei: empty magnet, trying stream URL")
            val preferredCategory = viewModel.preferredCategory.value
            val streamResult = fetchStreamUrlForEpisode(viewModel, media, episode, preferredCategory)
            Log.d("Playback", "loadAndPlayEpisodeTensei: streamResult=${streamResult != null} url=${streamResult?.url?.take(60)} headers=${streamResult?.headers} streams=${streamResult?.streams?.size}")
            if (streamResult != null) {
                // The preferred category is read again here rather than reusing the value passed
                // to the fetch, so the stream choice follows the current setting.
                val currentPreferredCategory = viewModel.preferredCategory.value
                val preferredStream = selectPreferredTenseiStream(
                    streams = streamResult.streams,
                    preferredCategory = currentPreferredCategory,
                )
                // Each field falls back on its own to the top-level result when no preferred
                // stream was chosen.
                val videoUrl = preferredStream?.url ?: streamResult.url
                val headers = preferredStream?.headers ?: streamResult.headers
                val preferredSubtitles = preferredStream?.subtitles ?: streamResult.subtitles
                currentVideoUrl.value = videoUrl
                // With no Referer header the referer is an empty string.
                currentReferer.value = headers?.get("Referer") ?: ""
                currentEpisodeTitle.value =
                    sanitizeEpisodeTitle(media.title) ?: "Episode $episode"
                currentSubtitleTracks.value = preferredSubtitles
                currentSubtitleUrl.value = pickTenseiSubtitleUrl(preferredSubtitles)
                // Direct streams offer no quality list, so quality is fixed at "Auto".
                currentQualityOptions.value = emptyList<QualityOption>()
                currentQuality.value = "Auto"
                currentServerName.value = preferredStream?.lang?.uppercase() ?: "Tensei"
                currentServerIndex.intValue = 0
                // The category follows the chosen stream's language, or the preference when none
                // was chosen.
                currentCategory.value = preferredStream?.lang ?: currentPreferredCategory
                isExtensionFlow.value = false
                extensionVideoHeaders.value = headers
                extensionOkHttpClient.value = null
                extensionHosters.value = streamResult.streams.map { stream ->
                    Hoster(stream.url, stream.lang.uppercase())
                }
                extensionServers.value = buildTenseiServerList(streamResult.streams)
                extensionStreamEntries.value = streamResult.streams
                // The first server whose url equals the url being played supplies the display
                // name, replacing the language-based default set above.
                val matchedIndex = extensionServers.value.firstOrNull { it.url == videoUrl }
                if (matchedIndex != null) {
                    currentServerName.value = matchedIndex.name
                }
                // The hoster list and all other player state are set before showPlayer turns true,
                // so the player opens with complete data.
                PlayerData.allHosters = extensionHosters.value ?: emptyList()
                showPlayer.value = true
                isLoadingStream.value = false
            } else {
                streamError.value = "No stream available for Ep $episode"
                isLoadingStream.value = false
                context.toast("No stream available for Ep $episode")
            }
        } else {
            streamError.value = "No Tensei link found for Ep $episode"
            isLoadingStream.value = false
            context.toast("No Tensei link available for Ep $episode")
        }
        // Only auto-refresh calls clear the flag; manual runs leave it as it was.
        if (isAutoRefresh) isAutoRefreshing.value = false
    }
}
