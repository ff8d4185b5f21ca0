/*
 * Stands in for the swarm behind a magnet: one seeding peer over the same BitTorrent library as the app (bt). Asked for
 * an anime of the data, it makes that anime's batch torrent (one made-up video file per released episode, written to a
 * temporary folder), seeds it from then on, announcing it to the stand-in tracker, and gives its magnet, which names
 * that tracker (tr): through it the app finds this peer and fetches the metadata and the pieces from it.
 */
package com.lanvilix.tensei.stubs

import bt.Bt
import bt.data.file.FileSystemStorage
import bt.metainfo.IMetadataService
import bt.runtime.BtClient
import bt.runtime.BtRuntime
import bt.runtime.Config
import bt.torrent.maker.TorrentBuilder
import bt.tracker.http.HttpTrackerModule
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URLEncoder
import java.nio.file.Files
import java.util.concurrent.ConcurrentHashMap

class SeedingPeer(private val data: StubData, private val media: MediaStub, private val announceUrl: String) {
    private val folder = Files.createTempDirectory("seeding-peer").toFile()
    private val magnets = ConcurrentHashMap<Int, String>()
    private val clients = mutableListOf<BtClient>()
    private val port = ServerSocket(0).use { it.localPort }
    private val runtime by lazy {
        val config = Config().apply { acceptorAddress = InetAddress.getLoopbackAddress(); acceptorPort = port }
        BtRuntime.builder(config).module(HttpTrackerModule::class.java).disableLocalServiceDiscovery().disableAutomaticShutdown().build()
    }

    /** The magnet of the anime's batch torrent, or null for an anime the data lacks. */
    fun magnet(animeId: Int): String? = data.media(animeId)?.let { magnets.getOrPut(animeId) { seed(animeId) } }

    /** The torrent's files: "{romaji title}/{title} - {episode, two digits} [1080p].mp4", ~2.6 MB of video each. */
    private fun seed(animeId: Int): String {
        val anime = data.media(animeId)!!
        val title = anime.romajiTitle()!!
        val dir = File(folder, title).apply { mkdirs() }
        val files = (1..media.releasedEpisodes(anime)).map { episode ->
            File(dir, "$title - %02d [1080p].mp4".format(episode)).apply { writeBytes(media.videoFile(episode, 14_000)) }.toPath()
        }
        val bytes = TorrentBuilder().announce(announceUrl).rootPath(dir.toPath()).addFiles(*files.toTypedArray())
            .pieceSize(256 * 1024).build()
        val torrent = runtime.service(IMetadataService::class.java).fromByteArray(bytes)
        val client = Bt.client(runtime).storage(FileSystemStorage(folder)).torrent { torrent }.build()
        synchronized(clients) { clients += client }
        client.startAsync()
        val hash = torrent.torrentId.bytes.joinToString("") { "%02x".format(it) }
        return "magnet:?xt=urn:btih:$hash&dn=${URLEncoder.encode(title, "UTF-8")}&tr=${URLEncoder.encode(announceUrl, "UTF-8")}"
    }

    fun stop() {
        synchronized(clients) { clients.forEach { it.stop() } }
        if (magnets.isNotEmpty()) runtime.shutdown()
        folder.deleteRecursively()
    }
}
