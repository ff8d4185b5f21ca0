/*
 * Stands in for the video side of the app's outside services, each answered from the anime of StubData and the
 * request:
 * - TMDB (api.themoviedb.org/3, under "/tmdb/3"): /search/tv, /tv/{id} and /tv/{id}/season/{n}. A show's id is
 *   the anime's AniList id; it has one season with the anime's episodes (released ones for an airing anime).
 * - AniSkip (api.aniskip.com/v2, under "/aniskip/v2"): /skip-times/{malId}/{episode}, an opening and an ending
 *   placed in the episode's length.
 * - The sites the stand-in anime extension (stubs/extension) reads, under "/extension": /search, /episodes, a
 *   video file per episode, server and quality (asking for the Referer the extension gives), and WebVTT subtitles.
 */
package com.lanvilix.tensei.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

class MediaStub(private val data: StubData, private val baseUrl: String) {

    /** The anime's released episodes: all of a finished one, those before the next airing one otherwise. */
    internal fun releasedEpisodes(media: JsonObject): Int =
        media["nextAiringEpisode"]?.takeIf { it is JsonObject }?.jsonObject?.int("episode")?.minus(1)
            ?: media.int("episodes") ?: 0

    private fun titles(media: JsonObject): List<String> =
        listOfNotNull(media.romajiTitle(), media["title"]?.jsonObject?.string("english"))

    private fun search(query: String?): List<JsonObject> =
        data.media.filter { media -> titles(media).any { it.contains(query.orEmpty().trim(), ignoreCase = true) } }

    fun tmdb(exchange: HttpExchange) {
        val params = exchange.queryParams()
        if (params["api_key"].isNullOrEmpty()) return exchange.sendJson(401, buildJsonObject { put("status_message", "Invalid API key") })
        val path = exchange.requestURI.path.removePrefix("/tmdb/3").removeSuffix("/")
        val tv = TMDB_TV.matchEntire(path)?.groupValues
        val media = tv?.let { data.media(it[1].toInt()) }
        when {
            path == "/search/tv" -> exchange.sendJson(200, buildJsonObject {
                putJsonArray("results") {
                    search(params["query"]).filter { params["first_air_date_year"]?.toIntOrNull()?.equals(it.int("seasonYear")) ?: true }
                        .forEach { addJsonObject { put("id", it.int("id")); put("name", titles(it).last()) } }
                }
            })
            media != null && tv[2].isEmpty() -> exchange.sendJson(200, buildJsonObject {
                put("id", media.int("id"))
                put("name", titles(media).last())
                putJsonArray("seasons") { addJsonObject { put("season_number", 1); put("episode_count", releasedEpisodes(media)) } }
            })
            media != null && tv[3] == "1" -> exchange.sendJson(200, buildJsonObject {
                put("season_number", 1)
                putJsonArray("episodes") {
                    (1..releasedEpisodes(media)).forEach { n ->
                        addJsonObject {
                            put("episode_number", n)
                            put("name", "${titles(media).last()}, part $n")
                            put("overview", "Part $n of ${titles(media).last()}.")
                        }
                    }
                }
            })
            else -> exchange.sendJson(404, buildJsonObject { put("status_message", "The resource you requested could not be found.") })
        }
    }

    fun aniSkip(exchange: HttpExchange) {
        val match = SKIP_TIMES.matchEntire(exchange.requestURI.path.removeSuffix("/"))?.groupValues
        val media = match?.let { data.mediaByMalId(it[1].toInt()) }
        if (media == null || match[2].toInt() !in 1..releasedEpisodes(media)) {
            return exchange.sendJson(404, buildJsonObject { put("found", false); putJsonArray("results") {} })
        }
        val length = exchange.queryParams()["episodeLength"]?.toDoubleOrNull()?.takeIf { it > 0 }
            ?: ((media.int("duration") ?: 24) * 60.0)
        exchange.sendJson(200, buildJsonObject {
            put("found", true)
            putJsonArray("results") {
                skip("op", 60.0, 150.0)
                skip("ed", length - 120, length - 30)
            }
        })
    }

    private fun kotlinx.serialization.json.JsonArrayBuilder.skip(type: String, start: Double, end: Double) = addJsonObject {
        put("skipType", type)
        put("interval", buildJsonObject { put("startTime", start); put("endTime", end) })
    }

    fun extension(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/extension")
        val params = exchange.queryParams()
        val video = VIDEO.matchEntire(path)?.groupValues
        val media = (video?.get(1) ?: params["id"])?.toIntOrNull()?.let { data.media(it) }
        when {
            path == "/search" -> exchange.sendJson(200, buildJsonArray {
                search(params["q"]).forEach { addJsonObject { put("id", it.int("id")); put("title", titles(it).first()) } }
            })
            path == "/episodes" && media != null -> exchange.sendJson(200, buildJsonArray {
                (1..releasedEpisodes(media)).forEach { addJsonObject { put("number", it); put("name", "Episode $it") } }
            })
            video == null || media == null || video[2].toInt() !in 1..releasedEpisodes(media) -> exchange.sendText(404, "not found", "text/plain")
            exchange.requestHeaders.getFirst("Referer") != "$baseUrl/extension/" -> exchange.sendText(403, "referer required", "text/plain")
            video[5] == "vtt" -> exchange.sendText(200, "WEBVTT\n\n00:00:01.000 --> 00:00:04.000\n${titles(media).first()} ${video[2]} (${video[3]})\n", "text/vtt")
            else -> exchange.sendBytes(videoFile(video[2].toInt()))
        }
    }

    // MPEG-TS null packets (188 bytes each, PID 0x1FFF); their continuity counter is the episode's number.
    internal fun videoFile(number: Int, packets: Int = 16): ByteArray = ByteArray(188 * packets) { i ->
        when (i % 188) {
            0 -> 0x47
            1 -> 0x1F
            2 -> 0xFF
            3 -> 0x10 or (number and 0x0F)
            else -> 0xFF
        }.toByte()
    }

    private fun HttpExchange.sendBytes(bytes: ByteArray) {
        responseHeaders.set("Content-Type", "video/mp4")
        sendResponseHeaders(200, bytes.size.toLong())
        responseBody.use { it.write(bytes) }
    }

    private companion object {
        val TMDB_TV = Regex("/tv/(\\d+)(/season/(\\d+))?")
        val SKIP_TIMES = Regex("/aniskip/v2/skip-times/(\\d+)/(\\d+)")
        /** /video/{animeId}/{episode}/{server or subtitle language}/{quality or file}.{mp4|vtt} */
        val VIDEO = Regex("/video/(\\d+)/(\\d+)/([^/]+)/([^/.]+)\\.(mp4|vtt)")
    }
}
