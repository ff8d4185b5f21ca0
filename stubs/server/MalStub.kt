/*
 * Stands in for MyAnimeList (myanimelist.net/v1/oauth2 sign-in and the api.myanimelist.net/v2 user and anime
 * list API): a PKCE code sign-in that redirects to the app with a fresh single-use code, the token exchange,
 * and @me, @me/animelist and my_list_status answered from StubData. Served under "/mal".
 */
package com.lanvilix.tensei.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import kotlinx.serialization.json.addJsonObject
import java.net.URLEncoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class MalStub(private val data: StubData, private val baseUrl: String) {

    /** A code handed out by authorize and not yet exchanged. */
    private class PendingCode(val userId: Int, val codeChallenge: String?)

    private val codes = ConcurrentHashMap<String, PendingCode>()

    fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removeSuffix("/")
        val method = exchange.requestMethod
        val listStatus = LIST_STATUS_PATH.matchEntire(path)
        when {
            path == "/mal/v1/oauth2/authorize" && method == "GET" -> authorize(exchange)
            path == "/mal/v1/oauth2/token" && method == "POST" -> token(exchange)
            path.startsWith("/mal/v2/") -> {
                val user = data.userByMalToken(exchange.bearer())
                    ?: return exchange.sendJson(401, buildJsonObject { put("error", "invalid_token") })
                when {
                    path == "/mal/v2/users/@me" && method == "GET" -> me(exchange, user)
                    path == "/mal/v2/users/@me/animelist" && method == "GET" -> animeList(exchange, user)
                    listStatus != null && (method == "PATCH" || method == "PUT") ->
                        updateStatus(exchange, user, listStatus.groupValues[1].toInt())
                    listStatus != null && method == "DELETE" -> deleteStatus(exchange, user, listStatus.groupValues[1].toInt())
                    else -> notFound(exchange)
                }
            }
            else -> notFound(exchange)
        }
    }

    /** Picks the user (login=<name>, else the first) and redirects to the app with a fresh code and the state. */
    private fun authorize(exchange: HttpExchange) {
        // No sign-in page is shown: the user comes from the login parameter or is the data's
        // first. client_id, code_challenge_method and redirect_uri are not read, so the redirect
        // always goes to the fixed app address, unlike MyAnimeList, which sends it to the client's
        // registered redirect URI.
        val params = exchange.queryParams()
        val login = params["login"]
        val user = if (login != null) data.userNamed(login) else data.users.first()
        if (user == null) return notFound(exchange)
        val code = UUID.randomUUID().toString()
        codes[code] = PendingCode(user.id, params["code_challenge"])
        val state = params["state"]?.let { "&state=" + URLEncoder.encode(it, Charsets.UTF_8) }.orEmpty()
        exchange.redirect("animescraper://success?code=$code$state")
    }

    /** Exchanges a code once; with the plain PKCE method MAL uses, the verifier must equal the challenge. */
    private fun token(exchange: HttpExchange) {
        val form = parseParams(exchange.bodyText())
        val pending = form["code"]?.let(codes::remove)
        val user = pending?.let { data.user(it.userId) }
        // Only the authorization_code grant is accepted, so a refresh_token grant, which
        // MyAnimeList supports, gets invalid_grant here; client_id is not checked either.
        if (form["grant_type"] != "authorization_code" || user == null ||
            (pending.codeChallenge != null && pending.codeChallenge != form["code_verifier"])
        ) {
            return exchange.sendJson(400, buildJsonObject { put("error", "invalid_grant") })
        }
        exchange.sendJson(200, buildJsonObject {
            put("token_type", "Bearer")
            put("expires_in", 2678400)
            // The access token is the user's fixed token from the data, the same on every
            // exchange, where MyAnimeList issues a new one each time.
            put("access_token", user.malToken)
            put("refresh_token", "refresh-" + UUID.randomUUID())
        })
    }

    private fun me(exchange: HttpExchange, user: StubUser) = exchange.sendJson(200, buildJsonObject {
        put("id", user.id)
        put("name", user.name)
        put("picture", user.avatar["large"]!!)
    })

    /** The user's entries that have a MAL id, most recently changed first, paged by limit and offset. */
    private fun animeList(exchange: HttpExchange, user: StubUser) {
        val params = exchange.queryParams()
        val limit = params["limit"]?.toIntOrNull() ?: 100
        val offset = params["offset"]?.toIntOrNull() ?: 0
        val entries = data.entries(user.id).filter { e ->
            data.media(e.mediaId)?.int("idMal") != null && (params["status"] == null || malStatus(e.status) == params["status"])
        }
        val page = entries.drop(offset).take(limit)
        exchange.sendJson(200, buildJsonObject {
            putJsonArray("data") {
                for (entry in page) {
                    val media = data.media(entry.mediaId)!!
                    addJsonObject {
                        putJsonObject("node") {
                            put("id", media.int("idMal"))
                            put("title", media.romajiTitle())
                            putJsonObject("main_picture") {
                                val cover = media["coverImage"]!!.jsonObject
                                put("medium", cover["medium"]!!)
                                put("large", cover["large"]!!)
                            }
                            put("num_episodes", media.int("episodes") ?: 0)
                        }
                        put("list_status", listStatusJson(entry))
                    }
                }
            }
            putJsonObject("paging") {
                if (offset + limit < entries.size) {
                    val next = params + ("offset" to (offset + limit).toString()) + ("limit" to limit.toString())
                    put("next", "$baseUrl/mal/v2/users/@me/animelist?" + next.entries.joinToString("&") {
                        it.key + "=" + URLEncoder.encode(it.value, Charsets.UTF_8)
                    })
                }
            }
        })
    }

    /** Creates or updates the entry for the anime from the form fields given; answers with its list_status. */
    private fun updateStatus(exchange: HttpExchange, user: StubUser, malId: Int) {
        val media = data.mediaByMalId(malId) ?: return notFound(exchange)
        // Of the form fields only status, num_watched_episodes and score are read; others
        // MyAnimeList takes, such as is_rewatching, priority, tags and comments, are ignored.
        val form = parseParams(exchange.bodyText())
        val entry = data.save(
            user.id,
            media.int("id")!!,
            form["status"]?.let { s -> STATUSES.entries.find { it.value == s }?.key },
            form["num_watched_episodes"]?.toIntOrNull(),
            form["score"]?.toDoubleOrNull(),
        )
        exchange.sendJson(200, listStatusJson(entry))
    }

    private fun deleteStatus(exchange: HttpExchange, user: StubUser, malId: Int) {
        val mediaId = data.mediaByMalId(malId)?.int("id")
        val entry = data.entries(user.id).find { it.mediaId == mediaId }
        if (entry == null || !data.delete(entry.id)) return notFound(exchange)
        exchange.sendText(200, "[]", "application/json")
    }

    private fun listStatusJson(entry: ListEntry): JsonObject = buildJsonObject {
        put("status", malStatus(entry.status))
        put("score", Math.round(entry.score).toInt())
        put("num_episodes_watched", entry.progress)
        put("is_rewatching", entry.status == "REPEATING")
        put("updated_at", Instant.ofEpochSecond(entry.updatedAt).toString().replace("Z", "+00:00"))
    }

    private fun notFound(exchange: HttpExchange) = exchange.sendJson(404, buildJsonObject { put("error", "not_found") })

    companion object {
        private val LIST_STATUS_PATH = Regex("/mal/v2/anime/(\\d+)/my_list_status")

        /** AniList status -> MAL status. */
        val STATUSES = mapOf(
            "CURRENT" to "watching",
            "COMPLETED" to "completed",
            "PAUSED" to "on_hold",
            "DROPPED" to "dropped",
            "PLANNING" to "plan_to_watch",
        )

        fun malStatus(aniListStatus: String): String = STATUSES[aniListStatus] ?: "watching"
    }
}
