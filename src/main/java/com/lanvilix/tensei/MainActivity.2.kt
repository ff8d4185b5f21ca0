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
