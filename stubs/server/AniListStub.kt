/*
 * Stands in for AniList (https://graphql.anilist.co and the anilist.co OAuth authorize page): the GraphQL root
 * fields Viewer, User (statistics, favourites), ToggleFavourite, MediaListCollection, SaveMediaListEntry,
 * DeleteMediaListEntry, Media, Character, Staff, MediaTagCollection and Page (media searched, filtered and sorted;
 * airingSchedules computed for the asked time window; activities from the list entries), answered from StubData,
 * and an implicit-grant sign-in that redirects to the app with a user's token. Served under "/anilist" (GraphQL at "/anilist/graphql").
 */
package com.lanvilix.tensei.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/** A GraphQL error: answered as {"data":null,"errors":[{"message","status"}]} with [status] as the HTTP code. */
class GraphQlError(val status: Int, message: String) : Exception(message)

/** One field of a GraphQL operation, its arguments already resolved against the variables; [fields] is its selection. */
class RootField(val key: String, val name: String, val args: Map<String, JsonElement>, val fields: List<RootField>) {
    fun int(arg: String): Int? = args[arg]?.jsonPrimitive?.intOrNull
    fun double(arg: String): Double? = args[arg]?.jsonPrimitive?.doubleOrNull
    fun string(arg: String): String? = args[arg]?.jsonPrimitive?.contentOrNull
}

class AniListStub(private val data: StubData) {
    private val details = AniListDetails(data)

    fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removeSuffix("/")
        when {
            path == "/anilist/api/v2/oauth/authorize" && exchange.requestMethod == "GET" -> authorize(exchange)
            path == "/anilist/graphql" && exchange.requestMethod == "POST" -> graphQl(exchange)
            else -> exchange.sendJson(404, error(404, "Not Found."))
        }
    }

    /** Implicit grant: sends the chosen user's token (login=<name>, else the first user) back to the app. */
    private fun authorize(exchange: HttpExchange) {
        val login = exchange.queryParams()["login"]
        val user = if (login != null) data.userNamed(login) else data.users.first()
        if (user == null) return exchange.sendJson(404, error(404, "User not found"))
        // client_id, redirect_uri and response_type are not read, and the token always goes to one
        // fixed app URI. AniList instead redirects to the redirect URI registered for the client.
        exchange.redirect("animescraper://success#access_token=${user.aniListToken}&token_type=Bearer&expires_in=31536000")
    }

    private fun graphQl(exchange: HttpExchange) {
        val request = Json.parseToJsonElement(exchange.bodyText()).jsonObject
        val query = request["query"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val variables = request["variables"] as? JsonObject ?: JsonObject(emptyMap())
        val viewer = data.userByAniListToken(exchange.bearer())
        try {
            val answer = buildJsonObject {
                putJsonObject("data") {
                    // Each root field is answered with its whole object whatever its selection set
                    // asks for. A GraphQL server such as AniList trims every object to the
                    // selected fields.
                    for (field in rootFields(query, variables)) put(field.key, resolve(field, viewer))
                }
            }
            exchange.sendJson(200, answer)
        } catch (e: GraphQlError) {
            exchange.sendJson(e.status, error(e.status, e.message.orEmpty()))
        }
    }

    private fun resolve(field: RootField, viewer: StubUser?): JsonElement = when (field.name) {
        "Viewer" -> userJson(viewer ?: throw invalidToken())
        "User" -> userJson(
            field.int("id")?.let(data::user) ?: field.string("name")?.let(data::userNamed) ?: throw GraphQlError(404, "Not Found.")
        )
        "ToggleFavourite" -> {
            val user = viewer ?: throw invalidToken()
            val mediaId = field.int("animeId") ?: field.int("mangaId") ?: throw GraphQlError(400, "validation: animeId or mangaId is required")
            if (data.media(mediaId) == null) throw GraphQlError(404, "Not Found.")
            data.toggleFavourite(user.id, mediaId)
            favouritesJson(user)
        }
        "MediaListCollection" -> {
            val user = field.int("userId")?.let(data::user) ?: field.string("userName")?.let(data::userNamed)
                ?: throw GraphQlError(404, "User not found")
            mediaListCollection(user, field.string("type"), field.string("status"))
        }
        "SaveMediaListEntry" -> {
            val user = viewer ?: throw invalidToken()
            val mediaId = field.int("mediaId") ?: throw GraphQlError(400, "validation: mediaId is required")
            if (data.media(mediaId) == null) throw GraphQlError(404, "Not Found.")
            entryJson(data.save(user.id, mediaId, field.string("status"), field.int("progress"), field.double("score")), null)
        }
        "DeleteMediaListEntry" -> {
            val user = viewer ?: throw invalidToken()
            val entry = field.int("id")?.let(data::entry)
            val deleted = entry != null && entry.userId == user.id && data.delete(entry.id)
            buildJsonObject { put("deleted", deleted) }
        }
        "MediaTagCollection" -> JsonArray(data.tags)
        "Media" -> data.media.find { media ->
            (field.int("id")?.let { it == media.int("id") } ?: true) &&
                (field.int("idMal")?.let { it == media.int("idMal") } ?: true) &&
                (field.string("type")?.let { it == media.string("type") } ?: true)
        }?.let(details::media) ?: JsonNull
        "Character" -> details.character(field.int("id") ?: throw GraphQlError(400, "validation: id is required"))
        "Staff" -> details.staff(field.int("id") ?: throw GraphQlError(400, "validation: id is required"))
        "Page" -> buildJsonObject {
            val perPage = field.int("perPage") ?: 50
            val skipped = ((field.int("page") ?: 1) - 1) * perPage
            // Only media, airingSchedules and activities are known here. AniList's Page also has
            // pageInfo and other lists, and these are rejected here as unknown fields.
            for (sub in field.fields) when (sub.name) {
                "media" -> put(sub.key, JsonArray(pageMedia(sub).drop(skipped).take(perPage)))
                "airingSchedules" -> put(sub.key, JsonArray(airingSchedules(sub).drop(skipped).take(perPage)))
                "activities" -> put(sub.key, JsonArray(activities(sub).drop(skipped).take(perPage)))
                else -> throw GraphQlError(400, "Unknown field \"${sub.name}\" on type Page")
            }
        }
        else -> throw GraphQlError(400, "Unknown field \"${field.name}\" on type Query/Mutation")
    }

    /**
     * Media that pass every filter given (type, search in any title, genre_in and tag_in needing all the names,
     * status, season, seasonYear, isAdult), ordered by the first sort key (TRENDING_DESC, POPULARITY_DESC, SCORE_DESC, ...).
     */
    private fun pageMedia(field: RootField): List<JsonObject> {
        // Only the first sort value is used. AniList takes a list of sorts and orders by each in
        // turn.
        val sort = field.args["sort"]?.let { (it as? JsonArray)?.firstOrNull() ?: it }?.jsonPrimitive?.contentOrNull
        val base = sort?.removeSuffix("_DESC")
        val key = SORT_FIELDS[base] ?: base?.lowercase()
        val search = field.string("search")?.lowercase()
        fun names(arg: String) = (field.args[arg] as? JsonArray)?.map { it.jsonPrimitive.content }.orEmpty()
        val matching = data.media.filter { media ->
            val titles = (media["title"] as? JsonObject)?.values?.mapNotNull { it.jsonPrimitive.contentOrNull }.orEmpty()
            val tags = (media["tags"] as? JsonArray)?.map { it.jsonObject.string("name") }.orEmpty()
            (field.string("type")?.let { it == media.string("type") } ?: true) &&
                (field.string("status")?.let { it == media.string("status") } ?: true) &&
                (search == null || titles.any { search in it.lowercase() }) &&
                (media["genres"] as? JsonArray).orEmpty().map { it.jsonPrimitive.content }.containsAll(names("genre_in")) &&
                tags.containsAll(names("tag_in")) &&
                (field.string("season")?.let { it == media.string("season") } ?: true) &&
                (field.int("seasonYear")?.let { it == media.int("seasonYear") } ?: true) &&
                (field.string("isAdult")?.let { it.toBoolean() == (media.string("isAdult") == "true") } ?: true)
        }
        if (key == null) return matching
        val ordered = matching.sortedBy { it.int(key) ?: Int.MIN_VALUE }
        return if (sort?.endsWith("_DESC") == true) ordered.reversed() else ordered
    }

    /**
     * Weekly episodes of every media with a next episode, inside (airingAt_greater, airingAt_lesser): the first one
     * (id % 7) days and (id % 24) hours and a half after the window's start, episode numbers counting up from the
     * media's next episode. Ordered by time.
     */
    private fun airingSchedules(field: RootField): List<JsonObject> {
        val from = field.args["airingAt_greater"]?.jsonPrimitive?.longOrNull ?: (System.currentTimeMillis() / 1000)
        val to = field.args["airingAt_lesser"]?.jsonPrimitive?.longOrNull ?: (from + WEEK)
        return data.media.flatMap { media ->
            val id = media.int("id") ?: return@flatMap emptyList()
            val next = (media["nextAiringEpisode"] as? JsonObject)?.int("episode") ?: return@flatMap emptyList()
            val first = from + (id % 7) * DAY + (id % 24) * HOUR + HOUR / 2
            generateSequence(0) { it + 1 }.map { week -> week to first + week * WEEK }.takeWhile { it.second < to }
                .map { (week, airingAt) ->
                    buildJsonObject {
                        put("id", id * 1000 + week)
                        put("airingAt", airingAt)
                        put("episode", next + week)
                        put("media", media)
                    }
                }.toList()
        }.sortedBy { it["airingAt"]!!.jsonPrimitive.long }
    }

    /** The Viewer and the User objects: the account, its anime statistics (from its anime entries) and its favourites. */
    private fun userJson(user: StubUser): JsonObject {
        val entries = data.entries(user.id).filter { data.media(it.mediaId)?.string("type") == "ANIME" }
        val scored = entries.filter { it.score > 0 }
        return buildJsonObject {
            put("id", user.id)
            put("name", user.name)
            put("avatar", user.avatar)
            putJsonObject("statistics") {
                putJsonObject("anime") {
                    put("count", entries.size)
                    put("episodesWatched", entries.sumOf { it.progress })
                    put("minutesWatched", entries.sumOf { it.progress * (data.media(it.mediaId)?.int("duration") ?: 0) })
                    put("meanScore", jsonNumber(if (scored.isEmpty()) 0.0 else Math.round(scored.sumOf { it.score } * 10 / scored.size) / 10.0))
                }
            }
            put("favourites", favouritesJson(user))
        }
    }

    /** The user's favourites, {anime: {nodes}, manga: {nodes}}, in the order they were added. */
    private fun favouritesJson(user: StubUser): JsonObject {
        val media = data.favourites(user.id).mapNotNull(data::media)
        return buildJsonObject {
            for ((key, type) in listOf("anime" to "ANIME", "manga" to "MANGA")) {
                putJsonObject(key) { put("nodes", JsonArray(media.filter { it.string("type") == type })) }
            }
        }
    }

    /**
     * The list activities of a user (userId) and type (ANIME_LIST or MANGA_LIST): each list entry's latest change,
     * newest first, as AniList words it ("watched episode" with the progress, "completed", ...).
     */
    private fun activities(field: RootField): List<JsonObject> {
        val user = field.int("userId")?.let(data::user) ?: return emptyList()
        val mediaType = field.string("type")?.removeSuffix("_LIST")
        return data.entries(user.id).mapNotNull { entry ->
            val media = data.media(entry.mediaId) ?: return@mapNotNull null
            if (mediaType != null && media.string("type") != mediaType) return@mapNotNull null
            val manga = media.string("type") == "MANGA"
            val inProgress = entry.status == "CURRENT" || entry.status == "REPEATING"
            buildJsonObject {
                put("id", entry.id)
                put("createdAt", entry.updatedAt)
                put("status", (if (manga) MANGA_ACTIVITY else ANIME_ACTIVITY)[entry.status] ?: entry.status.lowercase())
                put("progress", if (inProgress) entry.progress.toString() else null)
                put("media", media)
            }
        }
    }

    /** The user's entries grouped by status, in AniList's list order, leaving out empty lists. */
    private fun mediaListCollection(user: StubUser, type: String?, status: String?): JsonObject {
        val entries = data.entries(user.id).filter { e ->
            (type == null || data.media(e.mediaId)?.string("type") == type) && (status == null || e.status == status)
        }
        return buildJsonObject {
            putJsonArray("lists") {
                for ((listStatus, name) in LIST_NAMES) {
                    val inList = entries.filter { it.status == listStatus }
                    if (inList.isEmpty()) continue
                    addJsonObject {
                        put("name", name)
                        put("status", listStatus)
                        put("entries", buildJsonArray { inList.forEach { add(entryJson(it, data.media(it.mediaId))) } })
                    }
                }
            }
        }
    }

    private fun entryJson(entry: ListEntry, media: JsonObject?) = buildJsonObject {
        put("id", entry.id)
        put("mediaId", entry.mediaId)
        put("status", entry.status)
        put("progress", entry.progress)
        put("score", jsonNumber(entry.score))
        put("updatedAt", entry.updatedAt)
        if (media != null) put("media", media)
    }

    private fun invalidToken() = GraphQlError(401, "Invalid token")

    private fun error(status: Int, message: String) = buildJsonObject {
        put("data", JsonNull)
        putJsonArray("errors") {
            addJsonObject {
                put("message", message)
                put("status", status)
            }
        }
    }

    companion object {
        /** AniList's list names per status, in the order AniList gives them. */
        val LIST_NAMES = listOf(
            "CURRENT" to "Watching",
            "REPEATING" to "Rewatching",
            "COMPLETED" to "Completed",
            "PAUSED" to "Paused",
            "DROPPED" to "Dropped",
            "PLANNING" to "Planning",
        )

        /** How AniList words a list activity, per list status. */
        private val ANIME_ACTIVITY = mapOf(
            "CURRENT" to "watched episode",
            "REPEATING" to "rewatched episode",
            "COMPLETED" to "completed",
            "PLANNING" to "plans to watch",
            "PAUSED" to "paused watching",
            "DROPPED" to "dropped",
        )
        private val MANGA_ACTIVITY = mapOf(
            "CURRENT" to "read chapter",
            "REPEATING" to "reread chapter",
            "COMPLETED" to "completed",
            "PLANNING" to "plans to read",
            "PAUSED" to "paused reading",
            "DROPPED" to "dropped",
        )

        /** Sort names whose media field is not the name itself in lower case. */
        private val SORT_FIELDS = mapOf("SCORE" to "averageScore", "START_DATE" to "seasonYear")
        private const val HOUR = 3600L
        private const val DAY = 24 * HOUR
        private const val WEEK = 7 * DAY

        /**
         * Arguments match only variables and scalar literals, so an inline list or object literal
         * (such as genre_in: [...]) is not read as an argument. In GraphQL such literals are valid
         * argument values.
         */
        private val ARG = Regex("""(\w+)\s*:\s*(\$\w+|"(?:[^"\\]|\\.)*"|[-\w.]+)""")

        /**
         * The root fields of the operation's selection set (aliases kept as [RootField.key]), with arguments
         * from `$variables` or inline literals (numbers, strings, booleans, enum names).
         */
        fun rootFields(query: String, variables: JsonObject): List<RootField> {
            val fields = mutableListOf<RootField>()
            var i = query.indexOf('{') + 1
            if (i == 0) return fields
            while (i < query.length) {
                val c = query[i]
                when {
                    c == '}' -> break
                    c == '#' -> i = query.indexOf('\n', i).let { if (it < 0) query.length else it }
                    // A fragment spread is not expanded: its dots are skipped and its name is read
                    // as a field name, which resolve rejects as unknown at the root and in Page. A
                    // GraphQL server replaces the spread with the fragment's fields.
                    c.isLetter() || c == '_' -> {
                        var name = identifier(query, i)
                        val key = name
                        i = skipSpace(query, i + name.length)
                        if (query.getOrNull(i) == ':') {
                            i = skipSpace(query, i + 1)
                            name = identifier(query, i)
                            i = skipSpace(query, i + name.length)
                        }
                        var args = emptyMap<String, JsonElement>()
                        var selection = emptyList<RootField>()
                        if (query.getOrNull(i) == '(') {
                            val end = query.indexOf(')', i)
                            args = ARG.findAll(query.substring(i + 1, end)).associate { m ->
                                m.groupValues[1] to literal(m.groupValues[2], variables)
                            }
                            i = skipSpace(query, end + 1)
                        }
                        if (query.getOrNull(i) == '{') {
                            val end = closingBrace(query, i)
                            selection = rootFields(query.substring(i, end + 1), variables)
                            i = end + 1
                        }
                        fields += RootField(key, name, args, selection)
                    }
                    else -> i++
                }
            }
            return fields
        }

        private fun literal(text: String, variables: JsonObject): JsonElement = when {
            // A variable absent from variables becomes null. A default declared in the operation's
            // variable definitions is not applied, as a GraphQL server would apply it.
            text.startsWith("$") -> variables[text.substring(1)] ?: JsonNull
            text.startsWith("\"") -> Json.parseToJsonElement(text)
            text == "true" || text == "false" -> JsonPrimitive(text.toBoolean())
            text == "null" -> JsonNull
            text.toLongOrNull() != null -> JsonPrimitive(text.toLong())
            text.toDoubleOrNull() != null -> JsonPrimitive(text.toDouble())
            else -> JsonPrimitive(text)
        }

        private fun identifier(text: String, start: Int): String {
            var end = start
            while (end < text.length && (text[end].isLetterOrDigit() || text[end] == '_')) end++
            return text.substring(start, end)
        }

        private fun skipSpace(text: String, start: Int): Int {
            var i = start
            while (i < text.length && (text[i].isWhitespace() || text[i] == ',')) i++
            return i
        }

        private fun closingBrace(text: String, open: Int): Int {
            var depth = 0
            for (i in open until text.length) {
                if (text[i] == '{') depth++
                if (text[i] == '}' && --depth == 0) return i
            }
            return text.length - 1
        }
    }
}
