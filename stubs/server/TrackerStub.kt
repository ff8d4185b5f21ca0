/*
 * Stands in for a BitTorrent tracker: the HTTP tracker's announce (/announce). Each announce of a torrent's info hash
 * is remembered with the announcing peer's address and answered, bencoded, with the other peers that announced it
 * (compact form: four address bytes and two port bytes each) and an interval of one second, so a peer that asked
 * before the seeder announced finds it at its next ask. The seeding peer announces its torrents here, and their
 * magnets name this address (tr), so the app finds the peer through it.
 */
package com.lanvilix.tensei.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.ByteArrayOutputStream
import java.net.URLDecoder
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

class TrackerStub {
    /** Per info hash, each announcing peer's id and compact address; the hash and id are their bytes as Latin-1 text. */
    private val swarms = ConcurrentHashMap<String, ConcurrentHashMap<String, ByteArray>>()

    fun announce(exchange: HttpExchange) {
        val params = exchange.requestURI.rawQuery.orEmpty().split('&').associate {
            it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), Charsets.ISO_8859_1)
        }
        val peers = swarms.getOrPut(params["info_hash"].orEmpty()) { ConcurrentHashMap() }
        val peerId = params["peer_id"].orEmpty()
        if (params["event"] == "stopped") peers.remove(peerId)
        else peers[peerId] = ByteBuffer.allocate(6).put(exchange.remoteAddress.address.address)
            .putShort(params["port"]!!.toInt().toShort()).array()
        val others = peers.filterKeys { it != peerId }.values
        val body = ByteArrayOutputStream().apply {
            write("d8:intervali1e5:peers${others.size * 6}:".toByteArray())
            others.forEach { write(it) }
            write("e".toByteArray())
        }.toByteArray()
        exchange.responseHeaders.set("Content-Type", "text/plain")
        exchange.sendResponseHeaders(200, body.size.toLong())
        exchange.responseBody.use { it.write(body) }
    }
}
