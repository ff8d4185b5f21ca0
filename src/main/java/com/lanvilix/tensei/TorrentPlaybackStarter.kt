/*
 * Chooses which video file of a torrent to play for an episode, starts downloading it, and serves
 * it through the local stream server. It then waits for an initial buffer and fills the Compose
 * player states before showing the player. The file is chosen in order: the only video file; a
 * delimited episode-number match on name, then path; the same with the offset added; a loose
 * substring match; and finally the engine's largest video file. An unresolved save path or any
 * thrown exception ends in streamErrorState with loading cleared.
 */
package com.lanvilix.tensei

import android.util.Log

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.QualityOption
import com.lanvilix.tensei.playback.pickTenseiSubtitleUrl
import com.lanvilix.tensei.torrent.TorrentEngine
import com.lanvilix.tensei.torrent.TorrentFileEntry
import com.lanvilix.tensei.torrent.TorrentMeta
import com.lanvilix.tensei.torrent.TorrentStreamServer
import com.lanvilix.tensei.ui.screens.player.sanitizeEpisodeTitle

import eu.kanade.tachiyomi.animesource.model.Track

import java.io.File

import kotlinx.coroutines.delay

/**
 * Must run in a coroutine because of the polling delay; it writes every passed state and never
 * reads them.
 */
internal suspend fun startTorrentPlayback(
    meta: TorrentMeta,
    episode: Int,
    episodeOffset: Int,
    engine: TorrentEngine,
    server: TorrentStreamServer,
    anime: AnimeMedia,
    extensionSubtitles: List<Track>,
    streamErrorState: MutableState<String?>,
    isLoadingStreamState: MutableState<Boolean>,
    currentVideoUrlState: MutableState<String?>,
    currentRefererState: MutableState<String?>,
    currentEpisodeTitleState: MutableState<String?>,
    currentSubtitleTracksState: MutableState<List<Track>>,
    currentSubtitleUrlState: MutableState<String?>,
    currentQualityOptionsState: MutableState<List<QualityOption>>,
    currentQualityState: MutableState<String?>,
    currentServerNameState: MutableState<String?>,
    currentServerIndexState: MutableIntState,
    currentTorrentFileSizeState: MutableLongState,
    isExtensionFlowState: MutableState<Boolean>,
    showPlayerState: MutableState<Boolean>
) {
    try {
        // The extension is lowercased before lookup, and a name with no dot yields an empty
        // extension, so that file is excluded.
        val videoExts = setOf("mkv", "mp4", "webm", "avi", "mov", "m4v")
        val videoFiles = meta.files.filter { entry ->
            val ext = entry.name.substringAfterLast('.', "").lowercase()
            videoExts.contains(ext)
        }

        // With exactly one video file, the episode number is ignored entirely.
        val fileIdx = if (videoFiles.size == 1) {
            videoFiles.first().index
        } else {
            // Precise episode-number match between delimiters.
            val epPattern = Regex(
                "(?:^|[Ee._ \\[\\]()-])0*$episode(?:[Ee._ \\[\\]()-]|$)",
                RegexOption.IGNORE_CASE
            )
            // For episode 5, "Show - 05.mkv" and "S01E05.mkv" match because '0*' absorbs leading
            // zeros and 'E' counts as a delimiter, while "Show 15.mkv" does not, since '1' is not
            // a delimiter.
            var matched = videoFiles.filter { epPattern.containsMatchIn(it.name) }
            if (matched.isEmpty()) {
                // Path matching catches episodes identified only by a folder, such as "Ep
                // 05/video.mkv".
                matched = videoFiles.filter { epPattern.containsMatchIn(it.path) }
            }

            // No literal match: retry with the episode number shifted by the offset.
            if (matched.isEmpty() && episodeOffset > 0) {
                // For example, episode 1 with offset 12 is searched as 13.
                val adjustedEpisode = episode + episodeOffset
                Log.i("MainActivity", "playTorrent: trying offset-adjusted ep=$adjustedEpisode (original=$episode + offset=$episodeOffset)")
                val adjPattern = Regex(
                    "(?:^|[Ee._ \\[\\]()-])0*$adjustedEpisode(?:[Ee._ \\[\\]()-]|$)",
                    RegexOption.IGNORE_CASE
                )
                matched = videoFiles.filter { adjPattern.containsMatchIn(it.name) }
                if (matched.isEmpty()) {
                    matched = videoFiles.filter { adjPattern.containsMatchIn(it.path) }
                }
            }

            if (matched.isNotEmpty()) {
                // Several matches: sort them when they span folders, otherwise take the largest file.
                if (matched.size > 1) {
                    // '\\' is read as '/', so either separator style yields the folder.
                    val distinctFolders = matched.map { it.path.replace('\\', '/').substringBeforeLast('/', "") }.distinct()
                    // When the matches lie in different folders, the first in PathComparator order
                    // wins.
                    if (distinctFolders.size > 1) matched.sortedWith(PathComparator()).first().index
                    else matched.maxBy { it.size }.index
                } else {
                    matched.first().index
                }
            } else {
                // Loose fallback: any file whose name (or path) contains the episode number.
                var loose = videoFiles.filter { it.name.contains(episode.toString()) }
                if (loose.isEmpty()) loose = videoFiles.filter { it.path.contains(episode.toString()) }
                // A loose match is only a substring, so episode 1 also hits "10" or "S01", and the
                // largest file among the hits is taken.
                loose.maxByOrNull { it.size }?.index ?: engine.largestVideoFileIndex
            }
        }

        engine.startDownload(fileIdx)

        val port = server.start()
        val savePath = engine.getFileSavePath(fileIdx)
        if (savePath == null) {
            streamErrorState.value = "Could not resolve torrent file path"
            isLoadingStreamState.value = false
            return
        }

        // A file under saveDir keeps its subfolders, so /save/Show/ep.mkv becomes "Show/ep.mkv".
        // Otherwise only the bare file name is used.
        val relativePath = run {
            val expectedSavePrefix = engine.saveDir.absolutePath + File.separator
            if (savePath.startsWith(expectedSavePrefix)) {
                savePath.removePrefix(expectedSavePrefix)
            } else {
                savePath.substringAfterLast(File.separator)
            }
        }

        // Configure the streaming server:
        // - pieceChecker maps a file-relative piece to the torrent's global piece index
        // - safeBytesProvider reports the contiguous downloaded prefix
        val firstPiece = engine.getFileFirstPiece(fileIdx)
        val fileSize = engine.getFileSize(fileIdx)
        server.totalFileSize = fileSize
        server.pieceSize = engine.pieceSize
        // If the file's first piece is 40, the server's piece 3 is checked as engine piece 43.
        server.pieceChecker = { globalPiece -> engine.havePiece(globalPiece + firstPiece) }
        server.safeBytesProvider = { engine.getContiguousDownloadedBytes() }

        // Wait up to two minutes for the first 2 MB to be contiguously downloaded.
        val deadline = System.nanoTime() + 2 * 60 * 1000_000_000L
        // The loop polls every 500 ms and exits silently on timeout. Playback then proceeds even
        // if 2 MB was never reached.
        while (System.nanoTime() < deadline &&
            engine.getContiguousDownloadedBytes() < 2L * 1024 * 1024
        ) {
            delay(500)
        }

        // The URL path must equal relativePath so that the local server can resolve the file on
        // the port returned by start().
        currentVideoUrlState.value = "http://127.0.0.1:$port/$relativePath"
        currentRefererState.value = ""
        // When sanitizeEpisodeTitle returns null, the title falls back to "Episode N" using the
        // requested number, not the offset one.
        currentEpisodeTitleState.value = sanitizeEpisodeTitle(anime.title) ?: "Episode $episode"
        currentSubtitleTracksState.value = extensionSubtitles
        currentSubtitleUrlState.value = pickTenseiSubtitleUrl(extensionSubtitles)
        currentQualityOptionsState.value = emptyList()
        currentQualityState.value = "Auto"
        currentServerNameState.value = "Torrent"
        currentServerIndexState.intValue = 0
        currentTorrentFileSizeState.longValue = fileSize
        isExtensionFlowState.value = false
        // The player is shown before loading is cleared.
        showPlayerState.value = true
        isLoadingStreamState.value = false
    } catch (e: Exception) {
        // This covers failures from file selection, the engine, the server and the wait, reporting
        // only the exception message.
        streamErrorState.value = "Failed to start streaming: ${e.message}"
        isLoadingStreamState.value = false
    }
}
