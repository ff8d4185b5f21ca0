/*
 * Finds the opening and ending skip times of an anime episode from AniSkip. A lookup by
 * MyAnimeList id comes first. When that gives nothing, the anime is searched on AniList by title,
 * and optionally by season year, to learn its MyAnimeList id, and the AniSkip lookup runs again.
 * Every network, HTTP or parsing failure ends as a null result rather than an exception.
 */
package com.lanvilix.tensei.api

import com.lanvilix.tensei.data.models.EpisodeTimestamps
import com.lanvilix.tensei.executeRequest
import com.lanvilix.tensei.network.Endpoints
import com.lanvilix.tensei.readResponseBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Opening and ending times of an episode from AniSkip, looked up by MyAnimeList id; an anime without one is first
 * found on AniList by its title (and year) to learn its MyAnimeList id.
 */
class AnimeSkipService {
    /**
     * AniSkip and AniList replies carry more fields than are decoded, so unknown keys must not
     * fail decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The title search only runs when the id lookup returns null, whether because the id is not
     * positive, AniSkip has no entry, or the request failed.
     */
    suspend fun getSkipTimestampsWithFallback(
        malId: Int, episodeNum: Int, durationSec: Int, title: String, year: Int?, aniListId: Int,
    ): EpisodeTimestamps? = getSkipTimestamps(malId, episodeNum, durationSec)
        ?: getSkipTimestampsByName(title, episodeNum, durationSec, year)

    suspend fun getSkipTimestampsByName(title: String, episodeNum: Int, durationSec: Int, year: Int?): EpisodeTimestamps? {
        // The query asks AniList for only the idMal of the best match among anime, narrowed to one
        // season year when a year is given.
        val query = "query (\$search: String, \$year: Int) { Media(search: \$search, seasonYear: \$year, type: ANIME) { idMal } }"
        val body = buildJsonObject {
            put("query", query)
            // The year variable is left out when it is null, so the search is then by title alone.
            put("variables", buildJsonObject { put("search", title); if (year != null) put("year", year) })
        }.toString().toRequestBody("application/json".toMediaType())
        val text = get(Request.Builder().url(Endpoints.AniList.graphql).post(body).build()) ?: return null
        val malId = runCatching {
            // A missing data, Media or idMal key makes `!!` throw, and runCatching turns that into
            // null. A JSON null idMal becomes null through intOrNull.
            json.parseToJsonElement(text).jsonObject["data"]!!.jsonObject["Media"]!!.jsonObject["idMal"]!!.jsonPrimitive.intOrNull
        }.getOrNull() ?: return null
        return getSkipTimestamps(malId, episodeNum, durationSec)
    }

    private suspend fun getSkipTimestamps(malId: Int, episodeNum: Int, durationSec: Int): EpisodeTimestamps? {
        // A non-positive id is rejected without a request, so an anime with MyAnimeList id 0 falls
        // through to the title search.
        if (malId <= 0) return null
        val url = "${Endpoints.AniSkip.api}/skip-times/$malId/$episodeNum?types=op&types=ed&episodeLength=$durationSec"
        val text = get(Request.Builder().url(url).build()) ?: return null
        val response = runCatching { json.decodeFromString<AniSkipResponse>(text) }.getOrNull() ?: return null
        if (!response.found) return null
        // Only the first result of each type is used. Times are truncated, not rounded, so 89.7
        // seconds becomes 89, and the ending's end time is not kept.
        val opening = response.results.find { it.skipType == "op" }?.interval
        val ending = response.results.find { it.skipType == "ed" }?.interval
        return EpisodeTimestamps(opening?.startTime?.toInt(), opening?.endTime?.toInt(), ending?.startTime?.toInt())
    }

    /**
     * Runs the blocking request on the IO dispatcher. A non-2xx status or any exception gives
     * null, and `use` closes the response in every case.
     */
    private suspend fun get(request: Request): String? = withContext(Dispatchers.IO) {
        runCatching { executeRequest(request).use { if (it.isSuccessful) readResponseBody(it) else null } }.getOrNull()
    }
}
