/*
 * Serves files under saveDir to a player over a small hand-parsed HTTP/1.1 on a loopback socket.
 * start opens the socket once and runs an accept loop; each connection gets its own daemon thread,
 * where answer reads the request, resolves and checks the path, writes the status and headers, and
 * hands the byte range to send. send releases data only as isDownloaded allows, reading the four
 * mutable fields on every check, so the caller can update them while a stream runs. stop closes
 * the socket, which ends the accept loop and makes every waiting send return.
 */
package com.lanvilix.tensei.torrent

import java.io.File
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URLDecoder
import java.net.URLEncoder
import kotlin.concurrent.thread

/**
 * The local HTTP server the player streams a torrent's file from: `http://127.0.0.1:<port>/<path under saveDir>`.
 * It answers byte ranges; while the file is still downloading, each byte is sent once it is among the contiguous
 * downloaded bytes ([safeBytesProvider]) or its piece is downloaded ([pieceChecker], asked with the piece's number
 * within the file), waiting for it otherwise.
 */
class TorrentStreamServer(private val saveDir: File) {

    /**
     * When above zero it replaces the file's length on disk as the size used for clamping ranges
     * and for Content-Length and Content-Range; zero falls back to the length on disk.
     */
    var totalFileSize: Long = 0L
    /**
     * Zero turns piece checks off: reads are then capped only by the buffer, and a byte past the
     * safe count waits for good.
     */
    var pieceSize: Long = 0L
    var pieceChecker: ((Int) -> Boolean)? = null
    var safeBytesProvider: (() -> Long)? = null
    /**
     * Volatile because stop nulls it from another thread, and each waiting send reads it as its
     * signal to give up.
     */
    @Volatile private var socket: ServerSocket? = null

    /** Starts serving, once; returns the port. */
    @Synchronized
    fun start(): Int {
        // A second call reuses the running server, so every startStream shares one port;
        // @Synchronized keeps two calls from opening two sockets.
        socket?.let { return it.localPort }
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        socket = server
        thread(isDaemon = true, name = "TorrentStreamServer") {
            while (!server.isClosed) {
                // Once stop closes the socket, accept throws; runCatching turns that into null and
                // the loop ends.
                val client = runCatching { server.accept() }.getOrNull() ?: break
                // Each connection runs on its own thread, so a request waiting for pieces never
                // holds up the others; errors, such as the player hanging up mid-write, are
                // dropped and the socket is closed.
                thread(isDaemon = true) { client.use { runCatching { answer(it) } } }
            }
        }
        return server.localPort
    }

    fun stop() {
        socket?.close()
        socket = null
    }

    /** Serves [file] and returns its address. */
    fun startStream(file: File): String = "http://127.0.0.1:${start()}/" +
        file.absoluteFile.relativeTo(saveDir.absoluteFile).invariantSeparatorsPath.split('/')
            .joinToString("/") { URLEncoder.encode(it, "UTF-8").replace("+", "%20") }

    /** The file on disk, when it is there. */
    fun getOriginalFilePath(file: File): String? = file.takeIf { it.isFile }?.absolutePath

    private fun answer(client: Socket) {
        val input = client.getInputStream().bufferedReader()
        // The path is the request line's second token: "GET /Show/ep%201.mkv HTTP/1.1" gives
        // "/Show/ep%201.mkv"; a closed connection gives null and no answer.
        val path = input.readLine()?.split(' ')?.getOrNull(1) ?: return
        val headers = generateSequence { input.readLine()?.takeIf { it.isNotEmpty() } }
            .associate { it.substringBefore(':').trim().lowercase() to it.substringAfter(':').trim() }
        val out = client.getOutputStream()
        val file = File(saveDir, URLDecoder.decode(path.substringBefore('?').removePrefix("/"), "UTF-8"))
        // Comparing against the canonical folder plus a separator keeps ".." segments and sibling
        // folders that share its prefix out.
        if (!file.canonicalPath.startsWith(saveDir.canonicalPath + File.separator) || !file.isFile) {
            out.write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        val size = totalFileSize.takeIf { it > 0 } ?: file.length()
        val range = headers["range"]?.let { Regex("bytes=(\\d*)-(\\d*)").find(it) }
        val first = range?.groupValues?.get(1)?.toLongOrNull() ?: 0L
        // With size 1000, "bytes=500-" gives 500..999 and "bytes=0-5000" is clamped to 0..999.
        val last = range?.groupValues?.get(2)?.toLongOrNull()?.coerceAtMost(size - 1) ?: (size - 1)
        // An empty file gives last -1 and always lands here.
        if (first >= size || first > last) {
            out.write("HTTP/1.1 416 Range Not Satisfiable\r\nContent-Range: bytes */$size\r\nConnection: close\r\n\r\n".toByteArray())
            return
        }
        val type = if (file.extension.lowercase() == "mkv") "video/x-matroska" else "video/${file.extension.lowercase()}"
        val status = if (range == null) "200 OK" else "206 Partial Content\r\nContent-Range: bytes $first-$last/$size"
        out.write(("HTTP/1.1 $status\r\nContent-Type: $type\r\nAccept-Ranges: bytes\r\n" +
            "Content-Length: ${last - first + 1}\r\nConnection: close\r\n\r\n").toByteArray())
        RandomAccessFile(file, "r").use { send(it, first, last, out) }
    }

    /** Sends bytes [first]..[last] piece by piece, each once it is downloaded. */
    private fun send(data: RandomAccessFile, first: Long, last: Long, out: OutputStream) {
        val buffer = ByteArray(64 * 1024)
        var position = first
        while (position <= last) {
            // Polls every 100 ms; after stop the method returns, so the client gets fewer bytes
            // than Content-Length.
            while (!isDownloaded(position)) {
                if (socket == null) return
                Thread.sleep(100)
            }
            // The end of the piece holding position, so one read never runs into an unchecked
            // piece: with 1048576-byte pieces, position 1500000 ends at 2097152.
            val pieceEnd = if (pieceSize > 0) (position / pieceSize + 1) * pieceSize else last + 1
            val count = minOf(buffer.size.toLong(), last + 1 - position, pieceEnd - position).toInt()
            data.seek(position)
            data.readFully(buffer, 0, count)
            out.write(buffer, 0, count)
            position += count
        }
        out.flush()
    }

    private fun isDownloaded(position: Long): Boolean {
        if ((safeBytesProvider?.invoke() ?: 0L) > position) return true
        // With no checker, bytes past the safe count are downloaded only when there is no provider
        // either.
        val checker = pieceChecker ?: return safeBytesProvider == null
        return pieceSize > 0 && checker((position / pieceSize).toInt())
    }
}
