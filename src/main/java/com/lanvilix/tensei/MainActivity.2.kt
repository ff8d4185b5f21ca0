package com.lanvilix.tensei

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.QualityOption
import com.lanvilix.tensei.data.models.ServerInfo
import com.lanvilix.tensei.torrent.TorrentEngine
import com.lanvilix.tensei.torrent.TorrentMeta
import com.lanvilix.tensei.torrent.TorrentStreamServer
import com.lanvilix.tensei.ui.screens.player.buildServerList
import com.lanvilix.tensei.ui.screens.player.sortSubtitleTracks
import eu.kanade.tachiyomi.animesource.model.Track
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

// Plays a video resolved by an extension; for dubbed streams, subtitles of a subbed variant are added afterwards
private fun playExtensionVideo(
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
    result.videos.forEachIndexed { _, _ -> }

    // The video whose URL equals the resolved URL wins over the index, which is only a fallback;
    // with neither, no player state is touched.
    val video = result.videos.find { it.videoUrl == result.url } ?: result.videos.getOrNull(videoIndex)
    if (video == null) {
        Log.w("Playback", "playExtensionVideo: no matching video found, returning early")
        return
    }
    Log.d("Playback", "playExtensionVideo: matched video ${video.videoUrl.take(80)}")

    streamError.value = null
    currentEpisodeTitle.value = sanitizeEpisodeTitle(result.episode?.name) ?: "Episode ${currentEpisodeNumber.intValue}"
    // An empty resolved URL falls back to the matched video's own URL.
    currentVideoUrl.value = result.url.ifEmpty { video.videoUrl }
    currentReferer.value = result.referer

    val tracks = sortSubtitleTracks(video.subtitleTracks, model.defaultSubtitleLang.value)
    currentSubtitleTracks.value = tracks
    currentSubtitleUrl.value = tracks.firstOrNull()?.url
    tracks.forEachIndexed { _, _ -> }

    currentSourceName.value = result.source?.name ?: ""
    // The server name is the first hoster's name, then the source name, then "Extension" when both
    // are missing or empty.
    currentServerName.value = result.hosters?.firstOrNull()?.hosterName
        ?: currentSourceName.value.ifEmpty { "Extension" }

    // A stream counts as dubbed when a hoster or the video title mentions it
    currentAudioType.value = if (
        result.hosters?.any { it.hosterName.contains("dub", ignoreCase = true) } == true ||
        result.videoTitle.contains("dub", ignoreCase = true)
    ) "dub" else "sub"
    selectedAudioType.value = currentAudioType.value
    currentLanguage.value = preferredLanguage.value
    currentQualityOptions.value = emptyList()
    currentQuality.value = "Auto"
    currentServerIndex.intValue = 0
    isTorrentStream.value = false
    currentOkHttpClient.value = result.extensionClient
    currentVideoHeaders.value = result.videoHeaders
    serverList.value = buildServerList(result.hosters)
    // The player is shown only after every stream field above is set.
    showPlayer.value = true

    val src = result.source
    val ep = result.episode
    // The subbed variant's subtitles are fetched only for a dub with a known source and episode;
    // the video list is loaded on Dispatchers.IO while the player is already showing.
    if (currentAudioType.value == "dub" && src != null && ep != null) {
        scope.launch {
            val episodeVideos = withContext(Dispatchers.IO) {
                src.getVideoList(ep)
            }
            // The first pass wants a title saying "sub" but not "dub", with tracks; the second
            // accepts any non-dub title with tracks.
            val subVideo = episodeVideos.firstOrNull {
                it.videoTitle.contains("sub", ignoreCase = true) &&
                    !it.videoTitle.contains("dub", ignoreCase = true) &&
                    it.subtitleTracks.isNotEmpty()
            } ?: episodeVideos.firstOrNull {
                !it.videoTitle.contains("dub", ignoreCase = true) && it.subtitleTracks.isNotEmpty()
            }
            if (subVideo != null) {
                subVideo.subtitleTracks.forEachIndexed { _, _ -> }
                // Tracks are appended, so the sorted tracks of the playing video stay first and
                // are never replaced.
                currentSubtitleTracks.value = currentSubtitleTracks.value + subVideo.subtitleTracks
                // A subtitle the player already picked is kept; the added tracks fill in only when
                // nothing was selected.
                if (currentSubtitleUrl.value == null) {
                    currentSubtitleUrl.value = currentSubtitleTracks.value.firstOrNull()?.url
                }
            }
        }
    }
}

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
    isLoadingStream.value = true
    streamError.value = null

    // Clean up previous server
    streamServer.value?.stop()
    streamServer.value = null

    // Start engine if not running
    if (!engine.isRunning.get()) {
        engine.start()
    }

    // Remove any previous torrent
    engine.removeCurrentTorrent()

    // Create a local stream server for this playback
    val server = TorrentStreamServer(engine.saveDir)
    streamServer.value = server

    // Remove old engine listener
    engineListener.value?.let { engine.removeListener(it) }

    val listener = object : TorrentEngine.EngineListener {
        override fun onMetadataReceived(meta: TorrentMeta) {
            scope.launch {
                handleMetadata(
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

        // Progress and completion are not shown for this playback.
        override fun onProgress(downloaded: Long, total: Long) {}

        override fun onFinished() {}
    }

    engine.addListener(listener)
    // Stored so the next playback can remove this listener.
    engineListener.value = listener

    // The magnet is added only after the listener is attached, so a metadata callback cannot
    // arrive with nobody listening.
    engine.addTorrentFromMagnet(magnet)
}

private suspend fun handleMetadata(
    meta: TorrentMeta,
    episode: Int,
    episodeOffset: Int,
    engine: TorrentEngine,
    server: TorrentStreamServer,
    anime: AnimeMedia,
    extensionSubtitles: List<Track>,
    streamError: MutableState<String?>,
    isLoadingStream: MutableState<Boolean>,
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
    showPlayer: MutableState<Boolean>
) {
    val hasEpisodeOffsetApplied = episodeOffset != 0

    // Torrent meta is registered only when an episode offset is in use; with offset 0 the lookup
    // runs on its own.
    if (hasEpisodeOffsetApplied) {
        engine.registerTorrentMeta(meta, episodeOffset, extensionSubtitles)
    }

    // Find file for this specific episode using offset
    val fileInfo = engine.getFileForEpisode(episode, animeFiles = extensionSubtitles, episodeOffset = episodeOffset)
    if (fileInfo != null) {
        streamError.value = null
        // Loading ends once the file is found, but the player is shown only when the download
        // callback reports success with a path.
        isLoadingStream.value = false

        // Start on-demand download; the callback reports when the file is safe to play
        engine.downloadFileForOnDemand(fileInfo.fileIndex, episode, fileInfo.name, 0, anime.magnetUrl) { success, path, _ ->
            if (success && path != null) {
                updatePlayerUI(
                    episode, anime,
                    currentEpisodeTitle, currentSubtitleTracks, currentSubtitleUrl,
                    currentQualityOptions, currentQuality, currentServerName,
                    currentServerIndex, currentTorrentFileSize, isExtensionFlow,
                    showPlayer, File(path), server, extensionSubtitles,
                    currentVideoUrl, currentReferer
                )
            }
        }
    } else {
        // No file matched the episode, so loading stops and this message is shown instead of a
        // player.
        streamError.value = "Episode $episode not found in torrent"
        isLoadingStream.value = false
    }
}

private fun handleError(
    message: String,
    streamError: MutableState<String?>,
    isLoadingStream: MutableState<Boolean>
) {
    streamError.value = message
    isLoadingStream.value = false
}

private fun updatePlayerUI(
    episode: Int,
    anime: AnimeMedia,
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
    localFile: File,
    server: TorrentStreamServer,
    extensionSubtitles: List<Track>,
    currentVideoUrl: MutableState<String?>,
    currentReferer: MutableState<String?>
) {
    showPlayer.value = true
    currentVideoUrl.value = server.startStream(localFile)
    // A local stream needs no referer, so the previous one is cleared.
    currentReferer.value = ""
    // Episode titles are 1-based, so episode 3 reads index 2; a missing title becomes "Episode 3".
    currentEpisodeTitle.value = anime.episodeTitles.getOrNull(episode - 1) ?: "Episode $episode"

    // Subtitles come from the extension
    currentSubtitleTracks.value = extensionSubtitles
    currentSubtitleUrl.value = extensionSubtitles.firstOrNull()?.url

    // Extract quality from filename (e.g., "1080p", "720p")
    val extractedQuality = extractQualityFromFile(localFile.name)
    val availableQualities = if (extractedQuality != null) {
        listOf(QualityOption(name = "Torrent", quality = extractedQuality,
            url = server.getOriginalFilePath(localFile) ?: ""))
    } else {
        emptyList()
    }
    currentQualityOptions.value = availableQualities
    // Without a quality in the filename, no options are offered and "Auto" is shown.
    currentQuality.value = extractedQuality ?: "Auto"
    currentServerName.value = null
    currentServerIndex.intValue = 0
    // The size is read from disk when the callback fires.
    currentTorrentFileSize.longValue = localFile.length()
    isExtensionFlow.value = false
}
