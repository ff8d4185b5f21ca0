package com.lanvilix.tensei.ui.screens.downloads

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.TenseiApplication
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.download.EpisodeDownloadManager
import com.lanvilix.tensei.download.EpisodeDownloadManager.Companion.STATE_DOWNLOADING
import com.lanvilix.tensei.download.EpisodeDownloadManager.Companion.STATE_FAILED
import com.lanvilix.tensei.download.EpisodeDownloadManager.Companion.STATE_QUEUED
import com.lanvilix.tensei.torrent.TorrentEngine
import com.lanvilix.tensei.viewmodel.fetchMagnetForEpisode
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The batch download of an anime's episodes from its torrents (the magnet provider's magnet of each episode):
 * all, the undownloaded, a selection or a range, one after another, with the batch's progress; Cancel stops it.
 */
@Composable
fun EpisodeDownloadScreen(anime: AnimeMedia, viewModel: MainViewModel, isOled: Boolean, initialEpisode: Int?, onDismiss: () -> Unit) {
    val manager = viewModel.episodeDownloadManager
    val context = androidx.compose.ui.platform.LocalContext.current
    val scope = rememberCoroutineScope()
    val downloads by manager.downloads.collectAsState()
    val downloadsInfo by manager.downloadsInfo.collectAsState()
    val completedEpisodes = downloads.filter { it.animeId == anime.id }.map { it.episode }.toSet()
    val inProgressEps = downloadsInfo.values.filter { it.animeId == anime.id && it.state == STATE_DOWNLOADING }.associateBy { it.episode }
    val total = maxOf(anime.latestEpisode ?: 0, anime.totalEpisodes ?: 0, initialEpisode ?: 0)
    val downloadMode = remember { mutableStateOf(if (initialEpisode != null) DownloadMode.SELECTIVE else DownloadMode.UNDOWNLOADED) }
    val selectedEpisodes = remember { mutableStateOf(setOfNotNull(initialEpisode)) }
    val rangeFrom = remember { mutableIntStateOf(1) }
    val rangeTo = remember { mutableIntStateOf(total) }
    val showRangePicker = remember { mutableStateOf(false) }
    val pickingFrom = remember { mutableStateOf(true) }
    val downloadActive = remember { mutableStateOf(false) }
    val completedCount = remember { mutableIntStateOf(0) }
    val totalToDownload = remember { mutableIntStateOf(0) }
    val downloadProgress = remember { mutableFloatStateOf(0f) }
    val job = remember { mutableStateOf<Job?>(null) }
    DisposableEffect(Unit) { EpisodeDownloadDisposable(downloadActive) }
    val episodes = (1..total).toList()
    val toDownload = episodes.filter { ep ->
        when (downloadMode.value) {
            DownloadMode.ALL -> true
            DownloadMode.UNDOWNLOADED -> ep !in completedEpisodes
            DownloadMode.SELECTIVE -> ep in selectedEpisodes.value
            DownloadMode.RANGE -> ep in rangeFrom.intValue..rangeTo.intValue
        }
    }
    AlertDialog(
        onDismissRequest = { if (!downloadActive.value) onDismiss() },
        title = { Text(anime.title) },
        text = {
            Column {
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    FilterChip(downloadMode.value == DownloadMode.ALL, { downloadMode.value = DownloadMode.ALL }, { AllFilterText() })
                    FilterChip(downloadMode.value == DownloadMode.UNDOWNLOADED, { downloadMode.value = DownloadMode.UNDOWNLOADED }, { UndownloadedFilterText() })
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    FilterChip(downloadMode.value == DownloadMode.SELECTIVE, { downloadMode.value = DownloadMode.SELECTIVE }, { SelectiveFilterText() })
                    FilterChip(downloadMode.value == DownloadMode.RANGE, { downloadMode.value = DownloadMode.RANGE }, { RangeFilterText() })
                }
                if (downloadMode.value == DownloadMode.RANGE) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        TextButton(onClick = { pickingFrom.value = true; showRangePicker.value = true }) { Text("From ${rangeFrom.intValue}") }
                        TextButton(onClick = { pickingFrom.value = false; showRangePicker.value = true }) { Text("To ${rangeTo.intValue}") }
                    }
                }
                if (downloadActive.value) {
                    Text("${completedCount.intValue} / ${totalToDownload.intValue} downloaded", style = MaterialTheme.typography.bodySmall)
                    LinearProgressIndicator(progress = { downloadProgress.floatValue }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp))
                }
                if (showRangePicker.value) {
                    val content = EpisodeItemsContent(episodes, pickingFrom.value, isOled, rangeFrom, rangeTo, showRangePicker)
                    LazyVerticalGrid(GridCells.Adaptive(56.dp), Modifier.heightIn(max = 360.dp)) {
                        items(
                            episodes.size,
                            key = EpisodeItemsKey({ it as Int }, episodes),
                            span = EpisodeItemsSpan({ GridItemSpan(1) }, episodes),
                            contentType = EpisodeItemsContentType(EpisodeItemsNullContentType, episodes),
                        ) { content(this, it) }
                    }
                } else {
                    LazyColumn(Modifier.heightIn(max = 360.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(episodes.size, key = EpisodeItemsIndexedKey({ _, ep -> ep as Int }, episodes), contentType = EpisodeItemsIndexedContentType(episodes)) { index ->
                            EpisodeItemContent(
                                episodes[index], completedEpisodes, inProgressEps, rangeFrom.intValue, rangeTo.intValue, selectedEpisodes.value,
                                downloadMode.value, isOled, downloadActive.value,
                            ) { ep -> selectedEpisodes.value = if (ep in selectedEpisodes.value) selectedEpisodes.value - ep else selectedEpisodes.value + ep }
                        }
                    }
                }
            }
        },
        confirmButton = {
            if (!downloadActive.value) TextButton(enabled = toDownload.isNotEmpty(), onClick = {
                val engine = (context.applicationContext as TenseiApplication).torrentEngine
                downloadActive.value = true
                completedCount.intValue = 0
                totalToDownload.intValue = toDownload.size
                downloadProgress.floatValue = 0f
                job.value = scope.launch {
                    try {
                        downloadEpisodes(viewModel, engine, anime, toDownload, completedCount, totalToDownload, downloadProgress)
                    } finally {
                        downloadActive.value = false
                    }
                }
            }) { Text("Download ${toDownload.size}") }
        },
        dismissButton = {
            TextButton(onClick = { if (downloadActive.value) job.value?.cancel() else onDismiss() }) { EpisodeCancelText() }
        },
    )
}

/** Downloads the episodes in turn; each one counts as done (recorded with its file) or failed. */
private suspend fun downloadEpisodes(
    viewModel: MainViewModel,
    engine: TorrentEngine,
    anime: AnimeMedia,
    episodes: List<Int>,
    completedCount: MutableIntState,
    totalToDownload: MutableIntState,
    downloadProgress: MutableFloatState,
) {
    val manager = viewModel.episodeDownloadManager
    if (!engine.isRunning.get()) engine.start()
    val infos = episodes.map { EpisodeDownloadManager.DownloadInfo(anime.id, anime.title, it, anime.malId, anime.year, STATE_QUEUED) }
    infos.forEach(manager::update)
    try {
        for (info in infos) {
            manager.update(info.copy(state = STATE_DOWNLOADING))
            val magnet = fetchMagnetForEpisode(viewModel, anime, info.episode)
            val path = if (magnet.isNullOrEmpty()) null
            else downloadTorrentEpisode(engine, magnet, info.episode, completedCount, totalToDownload, downloadProgress)
            val file = path?.let(::File)?.takeIf { it.isFile }
                ?.let { found -> File(manager.folder, "${anime.title}/${found.name}").also { it.parentFile?.mkdirs() }.takeIf { found.renameTo(it) } }
            if (file != null) manager.complete(info.copy(totalBytes = file.length(), downloadedBytes = file.length(), filePath = file.path))
            else manager.update(info.copy(state = STATE_FAILED))
            completedCount.intValue++
            downloadProgress.floatValue = completedCount.intValue.toFloat() / totalToDownload.intValue.coerceAtLeast(1)
        }
    } finally {
        infos.filter { manager.downloadsInfo.value["${it.animeId}_${it.episode}"]?.state != STATE_FAILED }.forEach(manager::remove)
    }
}

/**
 * Downloads one episode's file of the torrent behind [magnet]: the largest video whose name (else path) shows the
 * episode's number. Its path once finished; null when no file matches or the download fails.
 */
internal suspend fun downloadTorrentEpisode(
    engine: TorrentEngine,
    magnet: String,
    ep: Int,
    completedCount: MutableIntState,
    totalToDownload: MutableIntState,
    downloadProgress: MutableFloatState,
): String? {
    val fileIndex = Ref.IntRef().apply { element = -1 }
    val filePath = Ref.ObjectRef<String>().apply { element = "" }
    val fileName = Ref.ObjectRef<String>().apply { element = "" }
    val epPattern = Regex("(?:^|[Ee._ \\[\\]()-])0*$ep(?:[Ee._ \\[\\]()-]|$)", RegexOption.IGNORE_CASE)
    var listener: TorrentEngine.EngineListener? = null
    val finished = try {
        suspendCancellableCoroutine { cont ->
            val episodeListener = EpisodeDownloadListener(
                ep, engine, cont, fileIndex, filePath, fileName, VIDEO_EXTENSIONS, epPattern, completedCount, totalToDownload, downloadProgress,
            )
            listener = episodeListener
            engine.addListener(episodeListener)
            cont.invokeOnCancellation(EpisodeTorrentCancelHandler(ep, episodeListener, engine))
            Log.e("AnimeDownload", "downloadTorrentEpisode: adding magnet for ep $ep")
            engine.addTorrentFromMagnet(magnet)
        }
    } finally {
        listener?.let(engine::removeListener)
    }
    return filePath.element.takeIf { finished && it.isNotEmpty() }
}

private val VIDEO_EXTENSIONS = setOf("mp4", "mkv", "avi", "webm", "mov", "m4v", "ts")

/** Picks [ep] as the range's first or last episode, and closes the picker. */
internal class EpisodeRangeClick(
    private val isFrom: Boolean,
    private val ep: Int,
    private val rangeFrom: MutableIntState,
    private val rangeTo: MutableIntState,
    private val showRangePicker: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        if (isFrom) rangeFrom.intValue = ep else rangeTo.intValue = ep
        showRangePicker.value = false
    }
}

/** A range picker cell: the episode's number. */
@Composable
internal fun EpisodeRangeContent(ep: Int, isSelected: Boolean) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Text("$ep", style = if (isSelected) MaterialTheme.typography.titleMedium else MaterialTheme.typography.bodyMedium)
    }
}

@Composable
private fun AllFilterText() {
    Text("All")
}

@Composable
private fun UndownloadedFilterText() {
    Text("Undownloaded")
}

@Composable
private fun SelectiveFilterText() {
    Text("Selective")
}

@Composable
private fun RangeFilterText() {
    Text("Range")
}

@Composable
private fun RowScope.EpisodeCancelText() {
    Text("Cancel")
}

@Composable
private fun RowScope.DisableText() {
    Text("Disable")
}

@Composable
private fun RowScope.ContinueAnywayText() {
    Text("Continue Anyway")
}

@Composable
private fun RowScope.OkText() {
    Text("OK")
}

@Composable
private fun RowScope.OkConfirmText() {
    Text("OK")
}

@Composable
private fun RowScope.EpisodeCancelConfirmText() {
    Text("Cancel")
}
