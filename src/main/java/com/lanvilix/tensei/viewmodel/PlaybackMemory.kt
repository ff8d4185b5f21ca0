package com.lanvilix.tensei.viewmodel

import android.app.Application
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.datasource.okhttp.OkHttpDataSource
import com.lanvilix.tensei.MainViewModel
import java.io.File
import okhttp3.OkHttpClient
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get

private fun positionKey(animeId: Int, episode: Int) = "playback_position_${animeId}_$episode"

/** Where the episode was left, in ms; 0 when it was never left part-way. */
fun MainViewModel.getPlaybackPosition(animeId: Int, episode: Int): Long =
    prefs.getLong(positionKey(animeId, episode), 0L)

fun MainViewModel.savePlaybackPosition(animeId: Int, episode: Int, positionMs: Long, durationMs: Long) {
    if (positionMs > 0 && durationMs > 0) prefs.edit().putLong(positionKey(animeId, episode), positionMs).apply()
}

fun MainViewModel.clearPlaybackPosition(animeId: Int, episode: Int) {
    prefs.edit().remove(positionKey(animeId, episode)).apply()
}

fun MainViewModel.setSwipeVolume(enabled: Boolean) = putBooleanSetting(MainViewModel.SWIPE_VOLUME_KEY, enabled)

fun MainViewModel.setSwipeBrightness(enabled: Boolean) = putBooleanSetting(MainViewModel.SWIPE_BRIGHTNESS_KEY, enabled)

fun MainViewModel.setSwipeSwap(enabled: Boolean) = putBooleanSetting(MainViewModel.SWIPE_SWAP_KEY, enabled)

fun MainViewModel.setAutoPlayNextEpisode(enabled: Boolean) = putBooleanSetting(MainViewModel.AUTO_PLAY_NEXT_KEY, enabled)

/** Drops the extension result of one episode (whatever server it came from), so the next load resolves again. */
@Suppress("UNUSED_PARAMETER")
fun MainViewModel.invalidateStreamCache(animeId: Int, episode: Int, serverName: String?) {
    extensionStreamCache.remove("$animeId:$episode")
}

fun MainViewModel.clearAnimeExtensionStreamCaches(animeId: Int) {
    extensionStreamCache.keys.removeAll { it.startsWith("$animeId:") }
}

// One disk cache per folder: media3 allows a single SimpleCache instance on a folder.
private val videoCaches = mutableMapOf<File, SimpleCache>()

private fun videoCache(): SimpleCache = synchronized(videoCaches) {
    val context: Application = Injekt.get()
    val dir = File(context.cacheDir, "video_cache")
    videoCaches.getOrPut(dir) {
        SimpleCache(dir, LeastRecentlyUsedCacheEvictor(VIDEO_CACHE_BYTES), StandaloneDatabaseProvider(context))
    }
}

private const val VIDEO_CACHE_BYTES = 256L * 1024 * 1024

@Suppress("UnusedReceiverParameter")
fun MainViewModel.removeFromVideoCache(url: String) {
    videoCache().removeResource(url)
}

/** Empties the disk cache of played media (Settings). */
@Suppress("UnusedReceiverParameter")
fun MainViewModel.clearVideoCache() {
    val cache = videoCache()
    cache.keys.toList().forEach { cache.removeResource(it) }
}

/**
 * The player's data source: the extension's client (or a plain one) sending the video's headers and referer,
 * read through the disk cache of played media.
 */
@Suppress("UnusedReceiverParameter")
fun MainViewModel.getCacheDataSourceFactory(
    referer: String,
    client: OkHttpClient?,
    headers: Map<String, String>,
): CacheDataSource.Factory {
    val requestHeaders = if (referer.isNotEmpty()) headers + ("Referer" to referer) else headers
    return CacheDataSource.Factory()
        .setCache(videoCache())
        .setUpstreamDataSourceFactory(OkHttpDataSource.Factory(client ?: OkHttpClient()).setDefaultRequestProperties(requestHeaders))
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
}
