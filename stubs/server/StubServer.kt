/*
 * Stands in for the outside HTTP services the app talks to (AniList, MyAnimeList, ...): one small
 * com.sun.net.httpserver server on 127.0.0.1 and a free port, one handler per service, each answering
 * from the made-up data in stubs/data (class path "/stubs-data/") and the request.
 */
package com.lanvilix.tensei.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * The running stand-in server. Start with [start], point the app at [baseUrl], read state back through
 * [data], and [stop] it when done.
 */
class StubServer private constructor(private val http: HttpServer) {

    /** "http://127.0.0.1:PORT"; each service lives under its own path below it (/anilist, /mal, ...). */
    val baseUrl: String = "http://127.0.0.1:${http.address.port}"

    /** Users, media and list entries, shared by all handlers; writes change this in-memory copy only. */
    val data = StubData(baseUrl)

    val aniList = AniListStub(data)
    val mal = MalStub(data, baseUrl)
    val media = MediaStub(data, baseUrl)
    val mangaDex = MangaDexStub(data, baseUrl)
    val jikan = JikanStub(data)
    val extensionRepo = ExtensionRepoStub(baseUrl)
    val tracker = TrackerStub()
    val seedingPeer = SeedingPeer(data, media, "$baseUrl/announce")

    fun stop() {
        http.stop(0)
        seedingPeer.stop()
    }

    companion object {
        /** Binds 127.0.0.1 on a free port and starts serving. */
        fun start(): StubServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
            val server = StubServer(http)
            http.route("/anilist", server.aniList::handle)
            http.route("/mal", server.mal::handle)
            http.route("/tmdb", server.media::tmdb)
            http.route("/aniskip", server.media::aniSkip)
            http.route("/extension", server.media::extension)
            http.route("/mangadex", server.mangaDex::handle)
            http.route("/jikan", server.jikan::handle)
            http.route("/images", ::image)
            http.route("/repo", server.extensionRepo::repo)
            http.route("/github", server.extensionRepo::github)
            http.route("/announce", server.tracker::announce)
            http.start()
            return server
        }

        /** The image addresses of the data ({base}/images/N.png) all show the one placeholder cover. */
        private fun image(exchange: HttpExchange) {
            val png = StubServer::class.java.getResourceAsStream("/stubs-data/cover.png")!!.use { it.readBytes() }
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, png.size.toLong())
            exchange.responseBody.write(png)
        }

        private fun HttpServer.route(path: String, handler: (HttpExchange) -> Unit) {
            createContext(path) { exchange ->
                try {
                    handler(exchange)
                } catch (e: Exception) {
                    exchange.sendJson(500, buildJsonObject { put("error", e.toString()) })
                } finally {
                    exchange.close()
                }
            }
        }
    }
}

fun HttpExchange.sendJson(status: Int, body: JsonElement) = sendText(status, body.toString(), "application/json")

fun HttpExchange.sendText(status: Int, body: String, type: String) {
    val bytes = body.toByteArray()
    responseHeaders.set("Content-Type", "$type; charset=utf-8")
    sendResponseHeaders(status, bytes.size.toLong())
    responseBody.use { it.write(bytes) }
}

fun HttpExchange.redirect(location: String) {
    responseHeaders.set("Location", location)
    sendResponseHeaders(302, -1)
}

/** The request body as text. */
fun HttpExchange.bodyText(): String = requestBody.use { String(it.readBytes()) }

/** The query string's parameters. */
fun HttpExchange.queryParams(): Map<String, String> = parseParams(requestURI.rawQuery)

/** The token of an `Authorization: Bearer <token>` header, or null. */
fun HttpExchange.bearer(): String? =
    requestHeaders.getFirst("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
        ?.substring(7)?.trim()

/** Parses "a=1&b=x%20y" (a query string or a form body). */
fun parseParams(text: String?): Map<String, String> =
    text.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val name = it.substringBefore('=')
        val value = it.substringAfter('=', "")
        URLDecoder.decode(name, Charsets.UTF_8) to URLDecoder.decode(value, Charsets.UTF_8)
    }

/** A number as JSON, written without ".0" when whole (scores are stored as Double). */
fun jsonNumber(value: Double): JsonPrimitive =
    if (value % 1.0 == 0.0) JsonPrimitive(value.toLong()) else JsonPrimitive(value)
