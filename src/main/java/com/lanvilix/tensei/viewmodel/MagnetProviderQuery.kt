/*
 * Reads episode sources from an external magnet-provider app through its content provider.
 * queryMagnetProvider finds the provider, builds the query URI and runs a cursor reader on the IO
 * dispatcher. fetchMagnetForEpisode reads one magnet and stores it in viewModel.magnets, which
 * getMagnetForEpisode reads under the same lock. fetchStreamUrlForEpisode turns every row into a
 * StreamEntry.
 */
package com.lanvilix.tensei.viewmodel

import android.app.Application
import android.content.Intent
import android.database.Cursor
import android.net.Uri
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.extensions.ExtensionsViewModel
import com.lanvilix.tensei.torrent.StreamEntry
import com.lanvilix.tensei.torrent.StreamUrlResult
import eu.kanade.tachiyomi.animesource.model.Track
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

/** The magnet already fetched for the episode, or null. */
fun MainViewModel.getMagnetForEpisode(animeId: Int, episode: Int): String? = synchronized(magnets) { magnets[animeId to episode] }

/**
 * Asks the installed magnet provider (the first app answering [ExtensionsViewModel.MAGNET_PROVIDER_ACTION]) for the
 * episode: `content://<authority>/<path>?anilistId=&malId=&title=&episode=[&category=]`.
 */
private suspend fun <T> queryMagnetProvider(path: String, anime: AnimeMedia, episode: Int, category: String?, read: (Cursor) -> T): T? =
    withContext(Dispatchers.IO) {
        val context: Application = Injekt.get()
        // Only the first resolved provider is asked. With no provider installed, the whole query
        // gives null.
        val authority = context.packageManager.queryIntentContentProviders(Intent(ExtensionsViewModel.MAGNET_PROVIDER_ACTION), 0)
            .firstOrNull()?.providerInfo?.authority ?: return@withContext null
        // A missing malId is sent as an empty parameter. category is appended only when it is
        // non-null, so magnet queries never carry one.
        val uri = Uri.Builder().scheme("content").authority(authority).path(path)
            .appendQueryParameter("anilistId", anime.id.toString())
            .appendQueryParameter("malId", anime.malId?.toString().orEmpty())
            .appendQueryParameter("title", anime.title)
            .appendQueryParameter("episode", episode.toString())
            .apply { if (category != null) appendQueryParameter("category", category) }
            .build()
        // A null cursor gives null. use closes the cursor once read returns, so read must finish
        // all cursor access inside itself.
        context.contentResolver.query(uri, null, null, null, null)?.use(read)
    }

/** The episode's magnet: empty when the provider has a direct stream instead, null when it has nothing. */
suspend fun fetchMagnetForEpisode(viewModel: MainViewModel, anime: AnimeMedia, episode: Int): String? =
    queryMagnetProvider("magnet", anime, episode, null) { cursor ->
        if (cursor.moveToFirst()) cursor.getString(cursor.getColumnIndexOrThrow("magnet")) else null
    }?.also { magnet -> synchronized(viewModel.magnets) { viewModel.magnets[anime.id to episode] = magnet } }

/**
 * The episode's direct streams, one row each (url, lang, headers as a JSON object, subtitles as a JSON array of
 * {url, lang}), the [category] first; the result plays the first.
 */
@Suppress("UNUSED_PARAMETER")
suspend fun fetchStreamUrlForEpisode(viewModel: MainViewModel, anime: AnimeMedia, episode: Int, category: String): StreamUrlResult? {
    val streams = queryMagnetProvider("stream", anime, episode, category) { cursor ->
        generateSequence { cursor.takeIf { it.moveToNext() } }.map {
            // headers must hold a JSON object whose values are primitives. A missing column or bad
            // JSON throws here, and nothing in this function catches it.
            val headers = Json.parseToJsonElement(it.getString(it.getColumnIndexOrThrow("headers"))).jsonObject
            // Each subtitle object needs both url and lang; see text below.
            val subtitles = Json.parseToJsonElement(it.getString(it.getColumnIndexOrThrow("subtitles"))).jsonArray.map { track ->
                Track(track.jsonObject.text("url"), track.jsonObject.text("lang"))
            }
            StreamEntry(it.getString(it.getColumnIndexOrThrow("url")), it.getString(it.getColumnIndexOrThrow("lang")),
                headers.mapValues { (_, value) -> value.jsonPrimitive.content }, subtitles)
        }.toList()
    }
    // A missing provider, a null cursor or zero rows all give null.
    val playing = streams?.firstOrNull() ?: return null
    // The first row becomes the playing stream, and the full list is passed along with it.
    return StreamUrlResult(playing.url, playing.subtitles, playing.headers, streams)
}

/**
 * getValue throws when the key is absent, and jsonPrimitive throws when the value is not a
 * primitive.
 */
private fun JsonObject.text(name: String) = getValue(name).jsonPrimitive.content
