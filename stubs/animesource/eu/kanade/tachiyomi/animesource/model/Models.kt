/*
 * Stands in for the anime extension API's models (eu.kanade.tachiyomi.animesource.model): only the fields the app
 * reads.
 */
package eu.kanade.tachiyomi.animesource.model

import okhttp3.Headers

class SAnime(val url: String, val title: String)

class AnimesPage(val animes: List<SAnime>, val hasNextPage: Boolean)

class SEpisode(val url: String, val name: String, val episode_number: Float)

/** A server of an episode; a lazy hoster's videos are only known after [AnimeCatalogueSource.getVideoList]. */
class Hoster(
    val hosterUrl: String,
    val hosterName: String,
    val videoList: List<Video>? = null,
    val lazy: Boolean = false,
)

class Video(
    val videoUrl: String,
    val videoTitle: String,
    val headers: Headers? = null,
    val subtitleTracks: List<Track> = emptyList(),
    val audioTracks: List<Track> = emptyList(),
)

class Track(val url: String, val lang: String)
