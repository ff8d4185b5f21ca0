/*
 * Stands in for Jikan (https://api.jikan.moe/v4, the MyAnimeList mirror): a user's favourites and anime history,
 * answered from StubData (the anime with a MyAnimeList id among the user's favourites; one history update per list
 * entry with episodes watched, at its last change). Served under "/jikan".
 */
package com.lanvilix.tensei.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import java.net.URLDecoder
import java.time.Instant

class JikanStub(private val data: StubData) {

    fun handle(exchange: HttpExchange) {
        val match = USER_PATH.matchEntire(exchange.requestURI.rawPath.removeSuffix("/"))
        val user = match?.let { data.userNamed(URLDecoder.decode(it.groupValues[1], Charsets.UTF_8)) }
        val list = match?.groupValues?.get(2)
        when {
            exchange.requestMethod != "GET" || user == null -> notFound(exchange)
            list == "favorites" -> exchange.sendJson(200, buildJsonObject {
                putJsonObject("data") {
                    // Only the anime array is built here, under data; Jikan's favourites answer
                    // also carries manga, characters and people arrays, which this stub leaves
                    // out.
                    putJsonArray("anime") {
                        for (media in data.favourites(user.id).mapNotNull(data::media)) {
                            val malId = media.int("idMal") ?: continue
                            addJsonObject {
                                put("mal_id", malId)
                                put("url", "https://myanimelist.net/anime/$malId")
                                putJsonObject("images") {
                                    val cover = media["coverImage"]!!.jsonObject
                                    // Only the jpg image set is given; Jikan also sends a webp set
                                    // beside it.
                                    putJsonObject("jpg") {
                                        put("image_url", cover["medium"]!!)
                                        put("large_image_url", cover["large"]!!)
                                    }
                                }
                                put("title", media.romajiTitle())
                                put("type", media.string("format"))
                                put("start_year", media.int("seasonYear"))
                            }
                        }
                    }
                }
            })
            list == "history/anime" -> exchange.sendJson(200, buildJsonObject {
                putJsonArray("data") {
                    for (entry in data.entries(user.id).filter { it.progress > 0 }) {
                        val media = data.media(entry.mediaId) ?: continue
                        val malId = media.int("idMal") ?: continue
                        addJsonObject {
                            putJsonObject("entry") {
                                put("mal_id", malId)
                                put("type", "anime")
                                put("name", media.romajiTitle())
                                put("url", "https://myanimelist.net/anime/$malId")
                            }
                            put("increment", entry.progress)
                            put("date", Instant.ofEpochSecond(entry.updatedAt).toString().replace("Z", "+00:00"))
                        }
                    }
                }
            })
            else -> notFound(exchange)
        }
    }

    private fun notFound(exchange: HttpExchange) = exchange.sendJson(404, buildJsonObject {
        put("status", 404)
        put("type", "BadResponseException")
        put("message", "Resource does not exist")
    })

    companion object {
        private val USER_PATH = Regex("/jikan/v4/users/([^/]+)/(favorites|history/anime)")
    }
}
