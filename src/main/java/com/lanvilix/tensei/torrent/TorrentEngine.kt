package com.lanvilix.tensei.torrent

import android.content.Context
import bt.Bt
import bt.data.Bitfield
import bt.data.file.FileSystemStorage
import bt.magnet.MagnetUriParser
import bt.metainfo.Torrent
import bt.metainfo.TorrentId
import bt.net.ConnectionKey
import bt.runtime.BtClient
import bt.runtime.BtRuntime
import bt.runtime.Config
import bt.torrent.TorrentRegistry
import bt.torrent.TorrentSessionState
import bt.torrent.fileselector.FilePriority
import bt.torrent.selector.PieceSelector
import bt.tracker.http.HttpTrackerModule
import java.io.File
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.stream.IntStream

/**
 * The app's torrent engine over bt (a BitTorrent client in plain Java), created once by TenseiApplication. It holds one
 * torrent at a time, added from a magnet: once its peers hand over the metadata the listeners pick the file to fetch
 * ([startDownload]); only that file's pieces are downloaded into [saveDir], in order from the file's start or from
 * the piece a seek lands in ([prioritizeForSeek]).
 */
class TorrentEngine(private val context: Context) {

    interface EngineListener {
        fun onMetadataReceived(meta: TorrentMeta)
        fun onError(message: String)
        fun onProgress(downloaded: Long, total: Long)
        fun onFinished()
    }

    val isRunning = AtomicBoolean(false)
    val saveDir: File get() = File(context.filesDir, "torrents")
    private val listeners = CopyOnWriteArrayList<EngineListener>()
    private var runtime: BtRuntime? = null
    private var client: BtClient? = null
    private var torrentId: TorrentId? = null
    @Volatile private var torrent: Torrent? = null
    /** The index of the file to download; -1 when every file is. */
    private var chosenFile = CompletableFuture<Int>()
    /** The piece the download goes on from: the chosen file's first, or the one a seek landed in. */
    @Volatile private var nextPiece = 0
    private var finished = false
    /** The pieces each peer of the current torrent has, as its bitfield last told. */
    private val peerBitfields = ConcurrentHashMap<ConnectionKey, Bitfield>()
    private var lastDownloaded = 0L

    /** Peers connected to the current torrent, the seeders among them and the download speed (bytes a second), as of the last progress report. */
    @Volatile var peerCount = 0
        private set
    @Volatile var seederCount = 0
        private set
    @Volatile var downloadSpeed = 0
        private set

    /** The index of the file being downloaded; -1 before the pick or when every file is. */
    val currentFileIndex: Int get() = chosenFile.getNow(-1)

    /** Chosen pieces from [nextPiece] on first, then the ones before it. */
    private val selector = PieceSelector { chosen, _ ->
        val from = nextPiece
        IntStream.concat(chosen.stream().filter { it >= from }, chosen.stream().filter { it < from })
    }

    val pieceSize: Long get() = torrent?.chunkSize ?: 0L

    /** The largest file with a video extension (the first file when there is none). */
    val largestVideoFileIndex: Int
        get() = torrent?.files.orEmpty().withIndex()
            .filter { it.value.pathElements.last().substringAfterLast('.').lowercase() in VIDEO_EXTENSIONS }
            .maxByOrNull { it.value.size }?.index ?: 0

    fun start() {
        val config = Config().apply { acceptorPort = ServerSocket(0).use { it.localPort } }
        runtime = BtRuntime.builder(config).module(HttpTrackerModule::class.java)
            .disableLocalServiceDiscovery().disableAutomaticShutdown().build()
        isRunning.set(true)
    }

    fun addListener(listener: EngineListener) = listeners.add(listener)

    fun removeListener(listener: EngineListener) = listeners.remove(listener)

    fun addTorrentFromMagnet(magnet: String) {
        // A removed torrent's peer connections stay in the runtime, and a new client of it would be handed them without
        // a handshake, so without the metadata: once a torrent has run, the next one starts on a new runtime.
        if (runtime!!.service(TorrentRegistry::class.java).torrentIds.isNotEmpty()) { runtime?.shutdown(); start() }
        val magnetUri = MagnetUriParser.lenientParser().parse(magnet)
        val choice = CompletableFuture<Int>()
        chosenFile = choice
        torrentId = magnetUri.torrentId
        nextPiece = 0
        finished = false
        peerBitfields.clear()
        lastDownloaded = 0L
        runtime!!.eventSource.onPeerBitfieldUpdated(magnetUri.torrentId) { peerBitfields[it.connectionKey] = it.bitfield }
        val newClient = Bt.client(runtime!!)
            .storage(FileSystemStorage(saveDir.toPath()))
            .magnet(magnetUri)
            .selector(selector)
            .afterTorrentFetched { fetched ->
                torrent = fetched
                val files = fetched.files.mapIndexed { index, file ->
                    TorrentFileEntry(file.pathElements.last(), file.pathElements.joinToString("/"), file.size, index)
                }
                listeners.forEach { it.onMetadataReceived(TorrentMeta(fetched.name, files)) }
            }
            // Waits for a listener to pick the file; with no pick within a minute every file is downloaded.
            .fileSelector { file ->
                val wanted = runCatching { choice.get(1, TimeUnit.MINUTES) }.getOrElse { choice.complete(-1); choice.get() }
                if (wanted == -1 || torrent?.files?.indexOf(file) == wanted) FilePriority.NORMAL_PRIORITY else FilePriority.SKIP
            }
            .build()
        client = newClient
        newClient.startAsync({ state -> reportProgress(state) }, 1000).whenComplete { _, error ->
            if (error != null) listeners.forEach { it.onError(error.message ?: error.toString()) }
        }
    }

    /** Reported each second, also once the file is downloaded (while it is seeded on). */
    private fun reportProgress(state: TorrentSessionState) {
        val current = torrent ?: return
        if (state.piecesNotSkipped <= 0) return
        val peers = state.connectedPeers
        peerCount = peers.size
        seederCount = peers.count { peer -> peerBitfields[peer]?.let { it.piecesComplete == it.piecesTotal } == true }
        downloadSpeed = (state.downloaded - lastDownloaded).toInt()
        lastDownloaded = state.downloaded
        val wanted = chosenFile.getNow(-1)
        val total = if (wanted == -1) current.size else getFileSize(wanted)
        val downloaded = minOf(total, (state.piecesNotSkipped - state.piecesRemaining) * current.chunkSize)
        listeners.forEach { it.onProgress(downloaded, total) }
        if (state.piecesRemaining == 0 && !finished) {
            finished = true
            listeners.forEach { it.onFinished() }
        }
    }

    /** Stops the current torrent; its downloaded files stay in [saveDir]. */
    fun removeCurrentTorrent() {
        client?.stop()
        chosenFile.complete(-1)
        client = null
        torrent = null
        torrentId = null
    }

    /** Downloads only file [fileIndex] of the current torrent, from its start. */
    fun startDownload(fileIndex: Int) {
        chosenFile.complete(fileIndex)
        nextPiece = getFileFirstPiece(fileIndex)
    }

    private fun fileOffset(index: Int): Long = torrent?.files.orEmpty().take(index).sumOf { it.size }

    fun getFileSize(index: Int): Long = torrent?.files?.getOrNull(index)?.size ?: 0L

    fun getFileFirstPiece(index: Int): Int = if (pieceSize == 0L) 0 else (fileOffset(index) / pieceSize).toInt()

    /** Where the storage writes file [index]: under a folder named after the torrent unless it is its only file. */
    fun getFileSavePath(index: Int): String? {
        val current = torrent ?: return null
        val file = current.files.getOrNull(index) ?: return null
        val folder = if (current.files.size == 1) saveDir else File(saveDir, current.name)
        return File(folder, file.pathElements.joinToString(File.separator)).absolutePath
    }

    fun havePiece(piece: Int): Boolean {
        val id = torrentId ?: return false
        val bitfield = runtime?.service(TorrentRegistry::class.java)?.getDescriptor(id)?.orElse(null)
            ?.dataDescriptor?.bitfield ?: return false
        return piece in 0 until bitfield.piecesTotal && bitfield.isVerified(piece)
    }

    /** How many bytes from the chosen file's start are downloaded without a gap. */
    fun getContiguousDownloadedBytes(): Long {
        val index = chosenFile.getNow(-1)
        if (index < 0 || pieceSize == 0L) return 0L
        val start = fileOffset(index)
        val size = getFileSize(index)
        var piece = getFileFirstPiece(index)
        while (piece * pieceSize < start + size && havePiece(piece)) piece++
        return (piece * pieceSize - start).coerceIn(0L, size)
    }

    /** Moves the download on to the piece holding the playback position [positionMs] of [durationMs] in the chosen file. */
    fun prioritizeForSeek(positionMs: Long, fileSize: Long, durationMs: Long) {
        val index = chosenFile.getNow(-1)
        if (index < 0 || durationMs <= 0 || pieceSize == 0L) return
        nextPiece = ((fileOffset(index) + fileSize * positionMs.coerceIn(0, durationMs) / durationMs) / pieceSize).toInt()
    }

    private companion object {
        val VIDEO_EXTENSIONS = setOf("mkv", "mp4", "webm", "avi", "mov", "m4v")
    }
}
