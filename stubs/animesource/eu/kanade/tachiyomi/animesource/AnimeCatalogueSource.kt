/*
 * Stands in for the anime extension API (eu.kanade.tachiyomi.animesource), which no registry serves: the source
 * type an installed extension implements, with only the members the app calls.
 */
package eu.kanade.tachiyomi.animesource

import eu.kanade.tachiyomi.animesource.model.AnimesPage
import eu.kanade.tachiyomi.animesource.model.Hoster
import eu.kanade.tachiyomi.animesource.model.SAnime
import eu.kanade.tachiyomi.animesource.model.SEpisode
import eu.kanade.tachiyomi.animesource.model.Video
import okhttp3.OkHttpClient

/**
 * An anime source: search its catalogue, list an anime's episodes, an episode's hosters and their videos.
 */
interface AnimeCatalogueSource {
    val name: String

    /** The client the source's video addresses must be fetched with. */
    val client: OkHttpClient

    suspend fun getSearchAnime(page: Int, query: String): AnimesPage

    suspend fun getEpisodeList(anime: SAnime): List<SEpisode>

    suspend fun getHosterList(episode: SEpisode): List<Hoster>

    suspend fun getVideoList(hoster: Hoster): List<Video>

    suspend fun getVideoList(episode: SEpisode): List<Video>
}
