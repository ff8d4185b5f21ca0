/*
 * Stands in for MangaDex (https://api.mangadex.org and its at-home image servers): manga search by title, a manga's
 * chapter aggregate, a chapter's at-home server with its page files, and the page images and covers as plain
 * one-colour PNG placeholders, all from StubData.mangaDex and the request. Served under "/mangadex".
 */
package com.lanvilix.tensei.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.zip.CRC32
import java.util.zip.DeflaterOutputStream

class MangaDexStub(private val data: StubData, private val baseUrl: String) {

    fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.removePrefix("/mangadex/").split('/')
        val params = exchange.queryParams()
        when {
            parts == listOf("manga") -> exchange.sendJson(200, search(params["title"].orEmpty(), params["limit"]?.toIntOrNull() ?: 10))
            parts.size == 3 && parts[0] == "manga" && parts[2] == "aggregate" -> {
                val manga = data.mangaDex.find { it.string("id") == parts[1] } ?: return notFound(exchange)
                exchange.sendJson(200, aggregate(manga, params["translatedLanguage[]"]))
            }
            parts.size == 3 && parts[0] == "at-home" && parts[1] == "server" -> {
                val chapter = chapter(parts[2]) ?: return notFound(exchange)
                exchange.sendJson(200, buildJsonObject {
                    put("result", "ok")
                    put("baseUrl", "$baseUrl/mangadex")
                    putJsonObject("chapter") {
                        // The chapter id is sent back as the hash, where MangaDex gives a separate
                        // hash. dataSaver lists the same file names as data, and only the data
                        // path is served, so requests under data-saver get 404.
                        put("hash", parts[2])
                        put("data", pageFiles(chapter))
                        put("dataSaver", pageFiles(chapter))
                    }
                })
            }
            parts.size == 3 && parts[0] == "data" -> {
                val chapter = chapter(parts[1]) ?: return notFound(exchange)
                if (parts[2] !in pageFiles(chapter).map { it.jsonPrimitive.content }) return notFound(exchange)
                sendPng(exchange, parts.joinToString("/").hashCode())
            }
            parts.size == 2 && parts[0] == "covers" -> sendPng(exchange, parts[1].hashCode())
            else -> notFound(exchange)
        }
    }

    /** Manga whose title or any alternative title contains the text, case ignored. */
    private fun search(title: String, limit: Int): JsonObject {
        val found = data.mangaDex.filter { manga ->
            titles(manga).any { it.contains(title, ignoreCase = true) }
        }.take(limit)
        return buildJsonObject {
            put("result", "ok")
            put("response", "collection")
            putJsonArray("data") {
                for (manga in found) addJsonObject {
                    put("id", manga.string("id"))
                    put("type", "manga")
                    // Attributes hold only title and altTitles, and no relationships are sent,
                    // unlike MangaDex's fuller manga objects.
                    putJsonObject("attributes") {
                        put("title", manga["title"]!!)
                        put("altTitles", manga["altTitles"]!!)
                    }
                }
            }
            // total is the count on this page, after the limit, while MangaDex counts every match;
            // offset is not read.
            put("total", found.size)
        }
    }

    private fun titles(manga: JsonObject): List<String> =
        (listOf(manga["title"]!!) + manga["altTitles"]!!.jsonArray).flatMap { t -> t.jsonObject.values.map { it.jsonPrimitive.content } }

    /**
     * Chapters grouped by volume ("none" without one) and keyed by chapter number; a number's first chapter is its
     * id, the rest are its others. An empty result is an empty array, as MangaDex sends it.
     */
    private fun aggregate(manga: JsonObject, language: String?): JsonObject {
        val chapters = manga["chapters"]!!.jsonArray.map { it.jsonObject }
            .filter { language == null || it.string("language") == language }
        val volumes = chapters.groupBy { it.string("volume") ?: "none" }
        return buildJsonObject {
            put("result", "ok")
            if (volumes.isEmpty()) put("volumes", buildJsonArray { }) else putJsonObject("volumes") {
                for ((volume, inVolume) in volumes) putJsonObject(volume) {
                    put("volume", volume)
                    put("count", inVolume.size)
                    putJsonObject("chapters") {
                        for ((number, same) in inVolume.groupBy { it.string("chapter")!! }) putJsonObject(number) {
                            put("chapter", number)
                            put("id", same.first().string("id"))
                            put("others", buildJsonArray { same.drop(1).forEach { add(JsonPrimitive(it.string("id"))) } })
                            put("count", same.size)
                        }
                    }
                }
            }
        }
    }

    private fun chapter(id: String): JsonObject? =
        data.mangaDex.flatMap { it["chapters"]!!.jsonArray }.map { it.jsonObject }.find { it.string("id") == id }

    private fun pageFiles(chapter: JsonObject) =
        buildJsonArray { for (n in 1..chapter["pages"]!!.jsonPrimitive.int) add(JsonPrimitive("$n.png")) }

    /** A 70 x 100 PNG of one colour taken from [seed]. */
    private fun sendPng(exchange: HttpExchange, seed: Int) {
        val (width, height) = 70 to 100
        val rows = ByteArray((width * 3 + 1) * height)
        for (y in 0 until height) for (x in 0 until width) for (c in 0..2) {
            rows[y * (width * 3 + 1) + 1 + x * 3 + c] = ((seed shr (8 * c)) or 0x40).toByte()
        }
        val png = ByteArrayOutputStream()
        png.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        val header = ByteBuffer.allocate(13).putInt(width).putInt(height).put(byteArrayOf(8, 2, 0, 0, 0)).array()
        for ((type, body) in listOf("IHDR" to header, "IDAT" to deflate(rows), "IEND" to ByteArray(0))) {
            val crc = CRC32().apply { update(type.toByteArray()); update(body) }
            png.write(ByteBuffer.allocate(4).putInt(body.size).array())
            png.write(type.toByteArray())
            png.write(body)
            png.write(ByteBuffer.allocate(4).putInt(crc.value.toInt()).array())
        }
        val bytes = png.toByteArray()
        exchange.responseHeaders.set("Content-Type", "image/png")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun deflate(data: ByteArray): ByteArray =
        ByteArrayOutputStream().also { out -> DeflaterOutputStream(out).use { it.write(data) } }.toByteArray()

    private fun notFound(exchange: HttpExchange) = exchange.sendJson(404, buildJsonObject {
        put("result", "error")
        putJsonArray("errors") { addJsonObject { put("status", 404); put("title", "Not Found") } }
    })
}
