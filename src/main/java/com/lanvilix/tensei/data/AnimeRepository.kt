/*
 * Fetches and updates data from AniList's GraphQL endpoint, the MyAnimeList v2 REST API, MangaDex,
 * TMDB and Jikan. Every request goes through call, which runs on the IO dispatcher and turns HTTP
 * errors and exceptions into null. The per-service helpers aniList, mangaDex, tmdb and jikan build
 * the request and decode the reply into the type asked for. The public methods then pick the part
 * the screens need out of the decoded data. Write methods need a bearer token, while most reads
 * pass null and go out without an Authorization header.
 */
package com.lanvilix.tensei.data

import com.lanvilix.tensei.BuildConfig
import android.net.Uri
import com.lanvilix.tensei.data.models.AiringScheduleData
import com.lanvilix.tensei.data.models.AiringScheduleEntry
import com.lanvilix.tensei.data.models.ExploreData
import com.lanvilix.tensei.data.models.ExploreMedia
import com.lanvilix.tensei.data.models.MangaExploreData
import com.lanvilix.tensei.data.models.MangaExploreMedia
import com.lanvilix.tensei.data.models.AllCharactersData
import com.lanvilix.tensei.data.models.AllStaffData
import com.lanvilix.tensei.data.models.AnimeRecommendationsData
import com.lanvilix.tensei.data.models.AnimeRelation
import com.lanvilix.tensei.data.models.AnimeRelationNode
import com.lanvilix.tensei.data.models.CharacterData
import com.lanvilix.tensei.data.models.CharacterDetail
import com.lanvilix.tensei.data.models.DetailedAnimeDataWrapper
import com.lanvilix.tensei.data.models.DetailedAnimeMedia
import com.lanvilix.tensei.data.models.ChapterImages
import com.lanvilix.tensei.data.models.MangaChapter
import com.lanvilix.tensei.data.models.MangaDetailDataWrapper
import com.lanvilix.tensei.data.models.MangaDetailMedia
import com.lanvilix.tensei.data.models.MangaDexMangaResponse
import com.lanvilix.tensei.data.models.MangaDexVolume
import com.lanvilix.tensei.data.models.MangaMediaListCollection
import com.lanvilix.tensei.data.models.MangaMediaListEntry
import com.lanvilix.tensei.data.models.MediaListData
import com.lanvilix.tensei.data.models.TmdbEpisode
import com.lanvilix.tensei.data.models.TmdbSeasonDetails
import com.lanvilix.tensei.data.models.TmdbTvDetails
import com.lanvilix.tensei.api.myanimelist.MalAnimeListEntry
import com.lanvilix.tensei.api.myanimelist.MalAnimeListPage
import com.lanvilix.tensei.data.models.MediaData
import com.lanvilix.tensei.data.models.SavedEntryData
import com.lanvilix.tensei.data.models.MediaListEntry
import com.lanvilix.tensei.data.models.StaffData
import com.lanvilix.tensei.data.models.StaffDetail
import com.lanvilix.tensei.data.models.MediaTag
import com.lanvilix.tensei.data.models.MediaTagCollectionData
import com.lanvilix.tensei.data.models.ViewerData
import com.lanvilix.tensei.data.models.MangaFavorite
import com.lanvilix.tensei.data.models.MangaFavoritesData
import com.lanvilix.tensei.data.models.SimpleActivityData
import com.lanvilix.tensei.data.models.SimpleActivityEntry
import com.lanvilix.tensei.data.models.UserAnimeStats
import com.lanvilix.tensei.data.models.UserFavoriteAnime
import com.lanvilix.tensei.data.models.UserFavoritesData
import com.lanvilix.tensei.data.models.UserStatsData
import com.lanvilix.tensei.api.jikan.JikanFavoriteAnime
import com.lanvilix.tensei.api.jikan.JikanFavorites
import com.lanvilix.tensei.api.jikan.JikanHistoryEntry
import com.lanvilix.tensei.executeRequest
import com.lanvilix.tensei.network.Endpoints
import com.lanvilix.tensei.readResponseBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.FormBody
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.net.URLEncoder

/**
 * AniList (GraphQL) and MyAnimeList (REST) calls. Every method returns null when the service fails.
 */
class AnimeRepository {
    /**
     * The Json configuration is taken from Injekt's registry, so decoding follows whatever
     * settings are registered there.
     */
    private val json: Json = Injekt.get()

    /**
     * The single path for every request in this class. The response is read only on a 2xx status,
     * and `use` closes it on every path.
     */
    private suspend fun call(request: Request): String? = withContext(Dispatchers.IO) {
        runCatching {
            executeRequest(request).use { response -> if (response.isSuccessful) readResponseBody(response) else null }
        }.getOrNull()
    }

    /**
     * Posts one GraphQL query and decodes its "data" object.
     */
    private suspend inline fun <reified T> aniList(query: String, token: String?, variables: JsonObject = JsonObject(emptyMap())): T? {
        // AniList expects a POST body with the query text and a variables object; the default
        // variables object is empty.
        val body = buildJsonObject {
            put("query", query)
            put("variables", variables)
        }.toString().toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url(Endpoints.AniList.graphql).post(body)
        // Without a token the query is anonymous, which suffices for public media and user data.
        if (token != null) request.header("Authorization", "Bearer $token")
        val text = call(request.build()) ?: return null
        // A reply whose body lacks a "data" key ends here as null.
        val data = json.parseToJsonElement(text).jsonObject["data"] ?: return null
        // A reply that does not match T, including a JSON null "data", gives null instead of
        // throwing.
        return runCatching { json.decodeFromJsonElement<T>(data) }.getOrNull()
    }

    suspend fun fetchViewer(token: String): ViewerData? = aniList(GraphqlQueries.GET_VIEWER, token)

    /**
     * Flattens every list of the collection into one list; an entry placed in several lists
     * appears once per list.
     */
    suspend fun fetchAnimeList(token: String?, userId: Int): List<MediaListEntry>? =
        aniList<MediaListData>(GraphqlQueries.GET_USER_ANIME_LIST, token, buildJsonObject { put("userId", userId) })
            ?.MediaListCollection?.lists?.flatMap { it.entries }

    /**
     * The detail screen's anime, looked up by AniList id or, when [id] is null, by MyAnimeList id.
     */
    suspend fun fetchAnimeDetails(id: Int?, malId: Int? = null): DetailedAnimeMedia? =
        aniList<DetailedAnimeDataWrapper>(GraphqlQueries.GET_ANIME_DETAILS, null, buildJsonObject {
            // Both variables are always sent, and a null one goes out as JSON null, so with a null
            // id the query matches on idMal alone.
            put("id", id)
            put("idMal", malId)
        })?.Media

    /**
     * The single {"id": …} variable shared by the media, character, staff and user queries.
     */
    private fun idVariable(id: Int) = buildJsonObject { put("id", id) }

    /** The anime's relations (sequels, side stories, adaptations, ...). */
    suspend fun fetchAnimeRelations(id: Int): List<AnimeRelation>? =
        aniList<JsonObject>(GraphqlQueries.GET_ANIME_RELATIONS, null, idVariable(id))
            ?.let { it["Media"] as? JsonObject }?.let { it["relations"] as? JsonObject }?.get("edges")?.jsonArray?.map { edge ->
                val node = json.decodeFromJsonElement<AnimeRelationNode>(edge.jsonObject["node"]!!)
                // Relations are decoded edge by edge because relationType sits on the edge and the
                // rest on its node. The title falls back from romaji to English to an empty
                // string, and a missing cover becomes an empty string.
                AnimeRelation(
                    id = node.id,
                    title = node.title?.romaji ?: node.title?.english ?: "",
                    cover = node.coverImage?.extraLarge ?: "",
                    episodes = node.episodes,
                    averageScore = node.averageScore,
                    format = node.format,
                    relationType = edge.jsonObject["relationType"]?.jsonPrimitive?.content ?: "",
                )
            }

    /** The anime AniList users recommend for this one. */
    suspend fun fetchAnimeRecommendations(id: Int): List<AnimeRelationNode>? =
        aniList<AnimeRecommendationsData>(GraphqlQueries.GET_ANIME_RECOMMENDATIONS, null, idVariable(id))
            ?.Media?.recommendations?.nodes?.mapNotNull { it.mediaRecommendation }

    /**
     * Returns only the character nodes of the first page the query returns.
     */
    suspend fun fetchAllCharacters(id: Int): List<CharacterData>? =
        aniList<AllCharactersData>(GraphqlQueries.GET_ALL_CHARACTERS, null, idVariable(id))?.Media?.characters?.nodes

    suspend fun fetchAllStaff(id: Int): List<StaffData>? =
        aniList<AllStaffData>(GraphqlQueries.GET_ALL_STAFF, null, idVariable(id))?.Media?.staff?.nodes

    /**
     * The "data" object is decoded as plain JSON first, so a Character that fails to decode gives
     * null on its own.
     */
    suspend fun fetchCharacter(id: Int): CharacterDetail? =
        aniList<JsonObject>(GraphqlQueries.GET_CHARACTER, null, idVariable(id))?.get("Character")
            ?.let { runCatching { json.decodeFromJsonElement<CharacterDetail>(it) }.getOrNull() }

    suspend fun fetchStaff(id: Int): StaffDetail? =
        aniList<JsonObject>(GraphqlQueries.GET_STAFF, null, idVariable(id))?.get("Staff")
            ?.let { runCatching { json.decodeFromJsonElement<StaffDetail>(it) }.getOrNull() }

    /** One anime by its AniList id, as the list entries carry it. */
    suspend fun fetchMedia(id: Int): ExploreMedia? =
        aniList<MediaData>(GraphqlQueries.GET_MEDIA, null, buildJsonObject { put("id", id) })?.Media

    /**
     * Creates or updates the viewer's entry; a null value leaves that field as it is. Returns the saved entry.
     */
    suspend fun saveListEntry(token: String, mediaId: Int, status: String?, progress: Int?, score: Double? = null): MediaListEntry? =
        aniList<SavedEntryData>(GraphqlQueries.SAVE_LIST_ENTRY, token, buildJsonObject {
            // A null status, progress or score is sent as JSON null.
            put("mediaId", mediaId)
            put("status", status)
            put("progress", progress)
            put("score", score)
        })?.SaveMediaListEntry

    /**
     * The MyAnimeList user's whole anime list, following the pages MyAnimeList hands out.
     */
    suspend fun fetchMalAnimeList(token: String): List<MalAnimeListEntry>? {
        // Entries from every page are gathered here in page order.
        val entries = mutableListOf<MalAnimeListEntry>()
        // Asks for 100 entries a page with the fields MalAnimeListEntry reads; nsfw=true keeps
        // adult titles in the list.
        var url: String? = "${Endpoints.MyAnimeList.api}/users/@me/animelist?fields=list_status,num_episodes,mean,media_type,status,start_season,alternative_titles&limit=100&nsfw=true"
        // Loops until a page has no paging.next: 230 entries take three requests of 100, 100 and
        // 30. One failed page discards everything gathered and returns null.
        while (url != null) {
            val text = call(Request.Builder().url(url).header("Authorization", "Bearer $token").build()) ?: return null
            val page = json.decodeFromString<MalAnimeListPage>(text)
            entries += page.data
            url = page.paging?.next
        }
        return entries
    }

    /**
     * Creates or updates the user's MyAnimeList entry; only the values given are sent.
     */
    suspend fun updateMalListStatus(token: String, malId: Int, status: String?, episodesWatched: Int?, score: Int?): Boolean {
        // Each field is added only when it is non-null, so a call with all three null sends an
        // empty PATCH form.
        val form = FormBody.Builder()
        status?.let { form.add("status", it) }
        episodesWatched?.let { form.add("num_watched_episodes", it.toString()) }
        score?.let { form.add("score", it.toString()) }
        val request = Request.Builder().url("${Endpoints.MyAnimeList.api}/anime/$malId/my_list_status")
            .header("Authorization", "Bearer $token").patch(form.build()).build()
        // Success means the request came back with a 2xx status and a readable body; the returned
        // body itself is not inspected.
        return call(request) != null
    }

    suspend fun deleteMalListStatus(token: String, malId: Int): Boolean {
        val request = Request.Builder().url("${Endpoints.MyAnimeList.api}/anime/$malId/my_list_status")
            .header("Authorization", "Bearer $token").delete().build()
        return call(request) != null
    }

    /**
     * The token is optional here, so the detail can also be fetched anonymously.
     */
    suspend fun fetchMangaDetail(id: Int, token: String?): MangaDetailMedia? =
        aniList<MangaDetailDataWrapper>(GraphqlQueries.GET_MANGA_DETAIL, token, buildJsonObject { put("id", id) })?.Media

    /**
     * The user is identified by name rather than id, and all lists are flattened into one list as
     * in fetchAnimeList.
     */
    suspend fun fetchMangaList(token: String, userName: String): List<MangaMediaListEntry>? =
        aniList<JsonObject>(GraphqlQueries.GET_USER_MANGA_LIST, token, buildJsonObject { put("userName", userName) })
            ?.get("MediaListCollection")
            ?.let { runCatching { json.decodeFromJsonElement<MangaMediaListCollection>(it) }.getOrNull() }
            ?.lists?.flatMap { it.entries }

    /** Saves the viewer's manga entry; null values leave AniList's unchanged. */
    suspend fun saveMangaEntry(token: String, mediaId: Int, status: String?, progress: Int?, score: Int?): MangaMediaListEntry? =
        aniList<JsonObject>(GraphqlQueries.SAVE_LIST_ENTRY, token, buildJsonObject {
            put("mediaId", mediaId)
            put("status", status)
            put("progress", progress)
            put("score", score)
        })?.get("SaveMediaListEntry")?.let { runCatching { json.decodeFromJsonElement<MangaMediaListEntry>(it) }.getOrNull() }

    /**
     * Returns true only when the reply's "deleted" field is the literal true; a missing field or a
     * failed call gives false.
     */
    suspend fun deleteListEntry(token: String, entryId: Int): Boolean =
        aniList<JsonObject>(GraphqlQueries.DELETE_LIST_ENTRY, token, buildJsonObject { put("id", entryId) })
            ?.get("DeleteMediaListEntry")?.jsonObject?.get("deleted")?.jsonPrimitive?.content == "true"

    /** A MangaDex GET under its API address, decoded as [T]. */
    private suspend inline fun <reified T> mangaDex(path: String): T? {
        // Unlike aniList, the whole body is decoded as T, with no "data" unwrapping.
        val text = call(Request.Builder().url(Endpoints.MangaDex.api + path).build()) ?: return null
        return runCatching { json.decodeFromString<T>(text) }.getOrNull()
    }

    /**
     * The chapters of the manga MangaDex finds under [title]: search, then the aggregate of its English chapters,
     * one per chapter number, in order.
     */
    suspend fun fetchMangaDexChapters(title: String): List<MangaChapter>? {
        // The title is URL-encoded, and at most five candidates are fetched; a failed search gives
        // null.
        val found = mangaDex<MangaDexMangaResponse>("/manga?limit=5&title=" + URLEncoder.encode(title, "UTF-8"))?.data
            ?: return null
        // Prefers a candidate whose main or alternative title equals the search title, ignoring
        // case, and otherwise takes the first result. An empty search gives an empty list, which
        // tells "not found" apart from a failed request.
        val manga = found.firstOrNull { m ->
            val titles = m.attributes?.let { it.title.values + it.altTitles.flatMap { alt -> alt.values } }.orEmpty()
            titles.any { it.equals(title, ignoreCase = true) }
        } ?: found.firstOrNull() ?: return emptyList()
        // The aggregate is limited to English translations; a reply without "volumes" gives null.
        val volumes = mangaDex<JsonObject>("/manga/${manga.id}/aggregate?translatedLanguage[]=en")?.get("volumes")
            ?: return null
        // MangaDex sends an empty array, not an object, when there are no volumes.
        val chapters = (volumes as? JsonObject)?.values.orEmpty()
            .map { json.decodeFromJsonElement<MangaDexVolume>(it) }
            .flatMap { it.chapters?.values.orEmpty() }
        // Chapter numbers such as "10.5" are parsed as floats, and chapters with no number, a
        // non-numeric one or no id are dropped. distinctBy keeps the first chapter seen for each
        // number, so "3", "3" and "2" become 2 then 3 after sorting.
        return chapters.mapNotNull { c ->
            val number = c.chapter?.toFloatOrNull() ?: return@mapNotNull null
            MangaChapter(c.id ?: return@mapNotNull null, number, "Chapter ${c.chapter}")
        }.distinctBy { it.number }.sortedBy { it.number }
    }

    /** The page image addresses of a MangaDex chapter (its at-home server). */
    suspend fun fetchMangaDexPages(chapterId: String): ChapterImages? {
        // The at-home server reply supplies the host and the chapter's hash and file names for its
        // page images.
        val server = mangaDex<JsonObject>("/at-home/server/$chapterId") ?: return null
        val baseUrl = server["baseUrl"]?.jsonPrimitive?.content ?: return null
        val chapter = server["chapter"]?.jsonObject ?: return null
        val hash = chapter["hash"]?.jsonPrimitive?.content ?: return null
        val files = chapter["data"]?.let { json.decodeFromJsonElement<List<String>>(it) } ?: return null
        // Each page address has the form baseUrl/data/hash/file, and the first value is the shared
        // prefix without a file.
        return ChapterImages("$baseUrl/data/$hash", files.map { "$baseUrl/data/$hash/$it" })
    }
    /**
     * Anime and manga explore share one query and differ only in the type variable; 20 results a
     * page unless the caller asks otherwise.
     */
    suspend fun fetchExploreMedia(sort: String, status: String?, perPage: Int = 20): List<ExploreMedia>? =
        aniList<ExploreData>(GraphqlQueries.GET_EXPLORE_MEDIA, null, exploreVariables("ANIME", sort, status, perPage))?.Page?.media

    suspend fun fetchMangaExploreMedia(sort: String, status: String?, perPage: Int = 20): List<MangaExploreMedia>? =
        aniList<MangaExploreData>(GraphqlQueries.GET_EXPLORE_MEDIA, null, exploreVariables("MANGA", sort, status, perPage))?.Page?.media

    /**
     * The status variable is left out when it is null, so the query then does not filter by
     * status.
     */
    private fun exploreVariables(type: String, sort: String, status: String?, perPage: Int) = buildJsonObject {
        put("type", type)
        put("sort", sort)
        if (status != null) put("status", status)
        put("perPage", perPage)
    }

    /** The episodes airing after [from] and before [to] (Unix seconds). */
    suspend fun fetchAiringSchedule(token: String?, from: Long, to: Long): List<AiringScheduleEntry>? =
        aniList<AiringScheduleData>(GraphqlQueries.GET_AIRING_SCHEDULE, token, buildJsonObject {
            // Both bounds are Unix seconds, as AniList's airing schedule expects.
            put("from", from)
            put("to", to)
        })?.Page?.airingSchedules
    /** One page of anime by search, tags, season or status (see GET_EXPLORE_MEDIA's variables), 50 a page. */
    suspend fun searchAnime(variables: JsonObject): List<ExploreMedia>? =
        aniList<ExploreData>(GraphqlQueries.GET_EXPLORE_MEDIA, null, searchVariables("ANIME", variables))?.Page?.media

    suspend fun searchManga(variables: JsonObject): List<MangaExploreMedia>? =
        aniList<MangaExploreData>(GraphqlQueries.GET_EXPLORE_MEDIA, null, searchVariables("MANGA", variables))?.Page?.media

    /**
     * Map plus keeps the right-hand values, so type and perPage override any the caller put in
     * variables.
     */
    private fun searchVariables(type: String, variables: JsonObject) =
        JsonObject(variables + mapOf("type" to JsonPrimitive(type), "perPage" to JsonPrimitive(50)))

    suspend fun fetchAllTags(): List<MediaTag>? =
        aniList<MediaTagCollectionData>(GraphqlQueries.GET_ALL_TAGS, null)?.MediaTagCollection

    /**
     * Exchanges a MyAnimeList authorization code for an access token (PKCE, plain challenge).
     */
    suspend fun exchangeMalCode(code: String, codeVerifier: String): String? {
        // Builds the authorization-code grant, with the verifier the authorization request was
        // started with.
        val form = FormBody.Builder()
            .add("client_id", BuildConfig.MAL_CLIENT_ID)
            .add("grant_type", "authorization_code")
            .add("code", code)
            .add("code_verifier", codeVerifier)
        // The client secret is sent only when the build defines a non-empty one.
        if (BuildConfig.MAL_CLIENT_SECRET.isNotEmpty()) form.add("client_secret", BuildConfig.MAL_CLIENT_SECRET)
        // A non-2xx reply, such as a rejected code, ends as null.
        val text = call(Request.Builder().url(Endpoints.MyAnimeList.token).post(form.build()).build()) ?: return null
        return json.parseToJsonElement(text).jsonObject["access_token"]?.jsonPrimitive?.content
    }

    /**
     * The API key goes in the query string, and any extra query must start with "&": for example,
     * "/search/tv" with "&query=x" becomes ".../search/tv?api_key=…&query=x". A failed call or a
     * decode error gives null.
     */
    private suspend inline fun <reified T> tmdb(path: String, query: String = ""): T? {
        val text = call(Request.Builder().url("${Endpoints.Tmdb.api}$path?api_key=${BuildConfig.TMDB_API_KEY}$query").build())
        return text?.let { runCatching { json.decodeFromString<T>(it) }.getOrNull() }
    }

    /**
     * A TMDB season is addressed by the show's TMDB id and the season number.
     */
    suspend fun fetchTmdbSeason(tvId: Int, seasonNumber: Int): TmdbSeasonDetails? = tmdb("/tv/$tvId/season/$seasonNumber")

    /**
     * The episodes of the TMDB show found by the anime's title (and first-air year); empty when none is found.
     * A movie has no TMDB show, so it has none.
     */
    suspend fun fetchTmdbEpisodes(title: String, year: Int?, format: String?): List<TmdbEpisode> {
        // The format check runs before any request, so a movie costs no network call.
        if (format == "MOVIE") return emptyList()
        // With a year, the search is narrowed to shows that first aired in that year; without one,
        // the parameter is left out.
        val yearQuery = year?.let { "&first_air_date_year=$it" }.orEmpty()
        val search = tmdb<JsonObject>("/search/tv", "&query=${Uri.encode(title)}$yearQuery") ?: return emptyList()
        // Only the first search result is used; no results, or a result without an integer id,
        // give an empty list.
        val tvId = search["results"]?.jsonArray?.firstOrNull()?.jsonObject?.get("id")?.jsonPrimitive?.intOrNull
            ?: return emptyList()
        // The show's details are fetched by that id and handed to tmdbEpisodes; a failed fetch
        // gives an empty list, never null.
        return tmdbEpisodes(tmdb<TmdbTvDetails>("/tv/$tvId") ?: return emptyList())
    }

    /**
     * The MyAnimeList user's name.
     */
    suspend fun fetchMalUserName(token: String): String? {
        // "@me" refers to the user the bearer token belongs to.
        val request = Request.Builder().url("${Endpoints.MyAnimeList.api}/users/@me")
            .header("Authorization", "Bearer $token").build()
        val text = call(request) ?: return null
        return json.parseToJsonElement(text).jsonObject["name"]?.jsonPrimitive?.content
    }

    /**
     * Only the anime statistics of the user's statistics are returned.
     */
    suspend fun fetchUserStats(token: String?, userId: Int): UserAnimeStats? =
        aniList<UserStatsData>(GraphqlQueries.GET_USER_STATS, token, idVariable(userId))?.User?.statistics?.anime

    /**
     * Only the favourite anime nodes of the first page the query returns are kept.
     */
    suspend fun fetchUserFavorites(token: String?, userId: Int): List<UserFavoriteAnime>? =
        aniList<UserFavoritesData>(GraphqlQueries.GET_USER_FAVORITES, token, idVariable(userId))?.User?.favourites?.anime?.nodes

    /**
     * Manga favourites are read from the Viewer, so they always belong to the token's owner.
     */
    suspend fun fetchMangaFavorites(token: String): List<MangaFavorite>? =
        aniList<MangaFavoritesData>(GraphqlQueries.GET_MANGA_FAVORITES, token)?.Viewer?.favourites?.manga?.nodes

    /** The user's list activities of [type] (ANIME_LIST or MANGA_LIST), newest first. */
    suspend fun fetchUserActivity(token: String?, userId: Int, type: String): List<SimpleActivityEntry>? =
        aniList<SimpleActivityData>(GraphqlQueries.GET_USER_ACTIVITY, token, buildJsonObject {
            // The type variable picks which list activities come back, as listed in this method's
            // description.
            put("userId", userId)
            put("type", type)
        })?.Page?.activities

    /** Adds the anime (or, with [isManga], the manga) to the viewer's favourites or takes it out; false when it fails. */
    suspend fun toggleFavourite(token: String, id: Int, isManga: Boolean): Boolean =
        aniList<JsonObject>(GraphqlQueries.TOGGLE_FAVOURITE, token, buildJsonObject {
            // The id goes under animeId or mangaId depending on isManga. Success only means the
            // mutation replied; it does not say whether the item is now in or out of the
            // favourites.
            put(if (isManga) "mangaId" else "animeId", id)
        })?.get("ToggleFavourite") != null

    /** A Jikan GET under its API address, its "data" decoded as [T]. */
    private suspend inline fun <reified T> jikan(path: String): T? {
        // Jikan wraps its payload in "data", as AniList does, so the same unwrap-then-decode steps
        // apply.
        val text = call(Request.Builder().url(Endpoints.Jikan.api + path).build()) ?: return null
        val data = json.parseToJsonElement(text).jsonObject["data"] ?: return null
        return runCatching { json.decodeFromJsonElement<T>(data) }.getOrNull()
    }

    /**
     * The user name is URL-encoded into the path, so names with reserved characters still form a
     * valid address.
     */
    suspend fun fetchJikanFavorites(userName: String): List<JikanFavoriteAnime>? =
        jikan<JikanFavorites>("/users/${URLEncoder.encode(userName, "UTF-8")}/favorites")?.anime

    /**
     * T is inferred from the return type as List<JikanHistoryEntry>, so "data" must be a JSON
     * array.
     */
    suspend fun fetchJikanHistory(userName: String): List<JikanHistoryEntry>? =
        jikan("/users/${URLEncoder.encode(userName, "UTF-8")}/history/anime")
}
