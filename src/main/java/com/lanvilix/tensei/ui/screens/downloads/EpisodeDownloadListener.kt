/*
 * Connects torrent engine callbacks for one episode to a suspended coroutine and to Compose
 * progress state. When metadata arrives, it picks a video file for the episode. It then stores
 * that file's index, save path and name in shared refs and starts the download. Completion, an
 * error or finding no matching file all remove the current torrent and resume the continuation
 * with true or false. Progress updates feed a fraction for the whole batch, built from how many
 * episodes are already complete.
 */
package com.lanvilix.tensei.ui.screens.downloads

import android.util.Log

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

import com.lanvilix.tensei.torrent.TorrentEngine
import com.lanvilix.tensei.torrent.TorrentFileEntry
import com.lanvilix.tensei.torrent.TorrentMeta

import java.io.File

import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.CancellableContinuation

class EpisodeDownloadListener internal constructor(
    private val ep: Int,
    private val engine: TorrentEngine,
    private val cont: CancellableContinuation<Boolean>,
    private val fileIndex: Ref.IntRef,
    private val filePath: Ref.ObjectRef<String>,
    private val fileName: Ref.ObjectRef<String>,
    private val videoExts: Set<String>,
    private val epPattern: Regex,
    private val completedCount: MutableIntState,
    private val totalToDownload: MutableIntState,
    private val downloadProgress: MutableFloatState,
) : TorrentEngine.EngineListener {

    override fun onMetadataReceived(meta: TorrentMeta) {
        Log.e("AnimeDownload", "downloadTorrentEpisode: onMetadataReceived: name='${meta.name}' files=${meta.files.size} ep=$ep")

        // Pick the largest video file whose name (or, failing that, path) matches the episode pattern
        val fileResult = meta.files
            .filter { entry ->
                val ext = entry.name.substringAfterLast('.', "").lowercase()
                ext in videoExts
            }
            .let { videoFiles ->
                val withEpMatch = videoFiles.filter { entry ->
                    epPattern.containsMatchIn(entry.name)
                }
                // Path matches are checked only when no file name matches. Among the matches, the
                // largest file wins, and -1 means nothing was chosen.
                if (withEpMatch.isNotEmpty()) {
                    withEpMatch.maxByOrNull { it.size }?.index ?: -1
                } else {
                    val withEpInPath = videoFiles.filter { entry ->
                        epPattern.containsMatchIn(entry.path)
                    }
                    if (withEpInPath.isNotEmpty()) {
                        withEpInPath.maxByOrNull { it.size }?.index ?: -1
                    } else {
                        Log.e("AnimeDownload", "downloadTorrentEpisode: ep $ep — no file matched epPattern, matched=${videoFiles.size} video files total. First 3: ${videoFiles.take(3).map { it.name }}")
                        -1
                    }
                }
            }

        if (fileResult >= 0) {
            fileIndex.element = fileResult
            // If the engine returns a null save path, an empty string is stored instead.
            filePath.element = engine.getFileSavePath(fileIndex.element) ?: ""
            // The file name is the last segment of the path, split on the platform separator.
            fileName.element = filePath.element.substringAfterLast(File.separator)
            Log.e("AnimeDownload", "downloadTorrentEpisode: selected fileIndex=${fileIndex.element} file='${fileName.element}' — calling startDownload")
            engine.startDownload(fileIndex.element)
        } else {
            Log.e("AnimeDownload", "downloadTorrentEpisode: no matching file found for ep $ep — resuming false")
            engine.removeCurrentTorrent()
            // Resuming a continuation a second time throws, so only the first ending callback
            // delivers its result.
            if (!cont.isCompleted) cont.resume(false)
        }
    }

    override fun onProgress(downloaded: Long, total: Long) {
        // When the total is unknown, only a log line is written and the progress state stays as it
        // was.
        if (total > 0) {
            val fraction = downloaded.toFloat() / total
            val pct = "%.1f".format(fraction * 100)
            Log.e("AnimeDownload", "downloadTorrentEpisode: progress ep=$ep downloaded=$downloaded total=$total ($pct%)")
            val done = completedCount.intValue
            val batchSize = totalToDownload.intValue.coerceAtLeast(1)
            // For example, 2 episodes done, a fraction of 0.5 and a batch of 4 give 2.5 / 4 =
            // 0.625. coerceAtLeast(1) prevents division by zero.
            downloadProgress.floatValue = (done + fraction) / batchSize
        } else {
            Log.e("AnimeDownload", "downloadTorrentEpisode: progress ep=$ep downloaded=$downloaded total=0 (unknown)")
        }
    }

    override fun onFinished() {
        Log.e("AnimeDownload", "downloadTorrentEpisode: onFinished for ep $ep — resuming true")
        // The torrent is removed before resuming, on this path and on the error path alike.
        engine.removeCurrentTorrent()
        if (!cont.isCompleted) cont.resume(true)
    }

    override fun onError(message: String) {
        Log.e("AnimeDownload", "downloadTorrentEpisode: onError for ep $ep: $message")
        engine.removeCurrentTorrent()
        if (!cont.isCompleted) cont.resume(false)
    }
}
