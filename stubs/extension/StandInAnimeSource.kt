/*
 * Stands in for an installed anime extension: a source over the stand-in extension API (stubs/animesource) that
 * reads the stand-in server's "/extension" site (stubs/server/MediaStub.kt). Each episode has a subbed and a
 * dubbed server with three qualities of a video; subbed videos carry English and Spanish subtitles.
 * [install] registers it as an installed package through Robolectric's package manager.
 */
package com.lanvilix.tensei.stubs.extension

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Bundle
import com.lanvilix.tensei.MainActivity
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.viewmodel.ANIME_EXTENSION_CLASS_KEY
import eu.kanade.tachiyomi.animesource.AnimeCatalogueSource
import eu.kanade.tachiyomi.animesource.model.AnimesPage
import eu.kanade.tachiyomi.animesource.model.Hoster
import eu.kanade.tachiyomi.animesource.model.SAnime
import eu.kanade.tachiyomi.animesource.model.SEpisode
import eu.kanade.tachiyomi.animesource.model.Track
import eu.kanade.tachiyomi.animesource.model.Video
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.Headers
import okhttp3.OkHttpClient
import okhttp3.Request
import org.robolectric.Shadows.shadowOf
import java.net.URLEncoder

class StandInAnimeSource : AnimeCatalogueSource {
    override val name = "Stand-in Anime"
    override val client = OkHttpClient()

    private val site: String get() = System.getProperty("tensei.endpoints").trimEnd('/') + "/extension"

    private suspend fun get(path: String) = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(site + path).build()).execute().use { Json.parseToJsonElement(it.body.string()) }
    }

    /**
     * The page argument is ignored and hasNextPage is always false, so one call returns every
     * match the site gives. On the extension API these exist so callers can fetch results one page
     * at a time while hasNextPage is true.
     */
    override suspend fun getSearchAnime(page: Int, query: String) = AnimesPage(
        get("/search?q=" + URLEncoder.encode(query, Charsets.UTF_8)).jsonArray.map {
            SAnime("/anime/" + it.jsonObject["id"]!!.jsonPrimitive.int, it.jsonObject["title"]!!.jsonPrimitive.content)
        },
        hasNextPage = false,
    )

    override suspend fun getEpisodeList(anime: SAnime): List<SEpisode> {
        val id = anime.url.substringAfterLast('/')
        return get("/episodes?id=$id").jsonArray.map {
            val number = it.jsonObject["number"]!!.jsonPrimitive.int
            SEpisode("/video/$id/$number", it.jsonObject["name"]!!.jsonPrimitive.content, number.toFloat())
        }
    }

    override suspend fun getHosterList(episode: SEpisode) = SERVERS.map { Hoster(episode.url + "/" + it, it, lazy = true) }

    override suspend fun getVideoList(hoster: Hoster): List<Video> {
        val headers = Headers.headersOf("Referer", "$site/")
        val subtitles = if (hoster.hosterName.contains("dub", ignoreCase = true)) emptyList() else {
            listOf("Spanish", "English").map { Track(site + hoster.hosterUrl.substringBeforeLast('/') + "/$it/subtitles.vtt", it) }
        }
        return QUALITIES.map { Video("$site${hoster.hosterUrl}/$it.mp4", "${hoster.hosterName} - $it", headers, subtitles) }
    }

    override suspend fun getVideoList(episode: SEpisode) = getHosterList(episode).flatMap { getVideoList(it) }

    companion object {
        const val PACKAGE = "com.lanvilix.tensei.stubs.extension"
        val SERVERS = listOf("Sub", "Dub")
        val QUALITIES = listOf("1080p", "720p", "360p")

        /** Installs this extension as a package naming this class, and makes it the app's default when asked. */
        fun install(context: Context, asDefault: Boolean) {
            val app = ApplicationInfo().apply {
                packageName = PACKAGE
                metaData = Bundle().apply { putString(ANIME_EXTENSION_CLASS_KEY, "." + StandInAnimeSource::class.simpleName) }
            }
            shadowOf(context.packageManager).installPackage(PackageInfo().apply { packageName = PACKAGE; applicationInfo = app })
            if (asDefault) {
                context.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(MainViewModel.DEFAULT_EXTENSION_KEY, PACKAGE).apply()
            }
        }
    }
}
