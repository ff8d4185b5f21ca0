package com.lanvilix.tensei

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.QualityOption
import com.lanvilix.tensei.data.models.ServerInfo
import com.lanvilix.tensei.stream.PlayerData
import com.lanvilix.tensei.torrent.StreamEntry
import com.lanvilix.tensei.ui.screens.player.buildQualityOptions
import com.lanvilix.tensei.util.toast
import com.lanvilix.tensei.viewmodel.fetchExtensionHosterVideos
import com.lanvilix.tensei.viewmodel.playEpisodeWithExtension
import eu.kanade.tachiyomi.animesource.AnimeCatalogueSource
import eu.kanade.tachiyomi.animesource.model.Hoster
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

private fun fetchAndCacheEpisode(
    model: MainViewModel, scope: CoroutineScope, currentAnime: MutableState<AnimeMedia?>,
    extensionSourcePackage: MutableState<String>,
    episodeCache: MutableMap<Int, MainViewModel.ExtensionStreamResult>,
    episode: Int
) {
    // Magnet streaming does not use extension sources, so nothing is fetched.
    if (currentAnime.value == null || model.streamMethod.value == "magnet") return
    // The per-anime package wins, with the default package as fallback. If both are empty, nothing
    // is fetched.
    val pkg = extensionSourcePackage.value.ifEmpty { model.defaultExtensionPackage.value }
    if (pkg.isEmpty()) return
    scope.launch {
        // The cache check runs inside the coroutine, so two calls for the same episode made before
        // either finishes will both fetch, and the later result overwrites the earlier one.
        if (episodeCache.containsKey(episode)) return@launch
        val result = model.playEpisodeWithExtension(currentAnime.value!!, episode, pkg)
        if (result != null) {
            episodeCache[episode] = result
        }
    }
}

private fun prefetchExtensionNextEpisode(
    model: MainViewModel, scope: CoroutineScope, currentAnime: MutableState<AnimeMedia?>,
    episodeCache: MutableMap<Int, MainViewModel.ExtensionStreamResult>,
    currentEpisode: MutableIntState, extensionSourcePackage: MutableState<String>,
    cachedExtensionNext: MutableState<MainViewModel.ExtensionStreamResult?>
) {
    if (currentAnime.value == null || model.streamMethod.value == "magnet") return
    scope.launch {
        // The next episode number comes from the current episode when the coroutine runs, not when
        // it is called. For example, if the current episode is 5, episode 6 is fetched.
        val nextEpisode = currentEpisode.intValue + 1
        val pkg = extensionSourcePackage.value.ifEmpty { model.defaultExtensionPackage.value }
        if (pkg.isEmpty()) return@launch
        val result = model.playEpisodeWithExtension(currentAnime.value!!, nextEpisode, pkg)
        if (result != null) {
            // The result is stored both as the ready next episode and in the per-episode cache, so
            // either lookup finds it.
            cachedExtensionNext.value = result
            episodeCache[nextEpisode] = result
        }
    }
}

private fun handleTenseiServerChange(
    extensionServers: MutableState<List<ServerInfo>>,
    currentVideoUrl: MutableState<String>,
    currentServerName: MutableState<String>,
    currentCategory: MutableState<String>,
    extensionStreamEntries: MutableState<List<StreamEntry>>,
    extensionVideoHeaders: MutableState<Map<String, String>>,
    currentReferer: MutableState<String>,
    episodeTrigger: MutableIntState,
    hosterName: String
) {
    android.util.Log.d("ServerSwitch", "handleTenseiServerChange: hosterName=$hosterName")
    val serverInfo = extensionServers.value.find { it.name == hosterName }
    android.util.Log.d(
        "ServerSwitch", "  serverInfo=${serverInfo?.name} url=${serverInfo?.url?.take(
            80
        )}"
    )
    if (serverInfo != null) {
        currentVideoUrl.value = serverInfo.url
        currentServerName.value = hosterName
        // The dub or sub category comes only from the label, case-insensitively. For example,
        // "HD-1 Dub" gives "dub".
        currentCategory.value = if (hosterName.contains("DUB", ignoreCase = true)) "dub" else "sub"
        // Headers are matched by URL. If no entry matches, the previous headers and referer stay
        // in place.
        val entry = extensionStreamEntries.value.find { it.url == serverInfo.url }
        android.util.Log.d(
            "ServerSwitch",
            "  streamEntry found=${entry != null} headers=${entry?.headers}"
        )
        if (entry != null) {
            extensionVideoHeaders.value = entry.headers
            currentReferer.value = entry.headers["Referer"] ?: ""
        }
        android.util.Log.d(
            "ServerSwitch",
            "  setting currentVideoUrl=${serverInfo.url.take(80)} episodeTrigger++"
        )
        // Bumping the trigger is what reloads playback. It happens only after the URL and headers
        // are set, and only when the server was found.
        episodeTrigger.intValue++
    } else {
        android.util.Log.w("ServerSwitch", "  serverInfo NOT found for name=$hosterName")
    }
}

private fun handleAniyomiServerChange(
    scope: CoroutineScope, model: MainViewModel, context: Context,
    isLoadingStream: MutableState<Boolean>, currentVideoUrl: MutableState<String>,
    currentReferer: MutableState<String>, currentSubtitleUrl: MutableState<String>,
    currentServerName: MutableState<String>, currentCategory: MutableState<String>,
    currentQualityOptions: MutableState<List<QualityOption>>,
    currentQuality: MutableState<String>, extensionOkHttpClient: MutableState<OkHttpClient?>,
    extensionVideoHeaders: MutableState<Map<String, String>>,
    episodeTrigger: MutableIntState, hosterName: String, hoster: Hoster,
    source: AnimeCatalogueSource
) {
    scope.launch {
        isLoadingStream.value = true
        val result = model.fetchExtensionHosterVideos(source, hoster)
        if (result != null) {
            currentVideoUrl.value = result.url
            currentReferer.value = result.referer
            currentSubtitleUrl.value = result.subtitleUrl
            currentServerName.value = hosterName
            // A stream counts as dub if either the hoster name or the chosen video title mentions
            // it.
            currentCategory.value =
                if (hosterName.contains("dub", ignoreCase = true) || result.videoTitle.contains(
                        "dub",
                        ignoreCase = true
                    )
                ) "dub" else "sub"
            currentQualityOptions.value = buildQualityOptions(result.videos)
            currentQuality.value = result.videoTitle
            extensionOkHttpClient.value = result.extensionClient
            extensionVideoHeaders.value = result.videoHeaders
            episodeTrigger.intValue++
        } else {
            // On failure the previous stream state is left untouched, so playback continues on the
            // old server.
            context.toast("Failed to load $hosterName")
        }
        // The loading flag is cleared on both the success and failure paths.
        isLoadingStream.value = false
    }
}

/**
 * This routes a server switch to the Aniyomi hoster path when a hoster and source exist, and to
 * the Tensei server list otherwise.
 */
private fun handleExtensionServerChange(
    extensionHosters: MutableState<List<Hoster>?>,
    extensionServers: MutableState<List<ServerInfo>>,
    currentVideoUrl: MutableState<String>,
    currentServerName: MutableState<String>,
    currentCategory: MutableState<String>,
    extensionStreamEntries: MutableState<List<StreamEntry>>,
    extensionVideoHeaders: MutableState<Map<String, String>>,
    currentReferer: MutableState<String>,
    episodeTrigger: MutableIntState,
    scope: CoroutineScope, model: MainViewModel, context: Context,
    isLoadingStream: MutableState<Boolean>, currentSubtitleUrl: MutableState<String>,
    currentQualityOptions: MutableState<List<QualityOption>>,
    currentQuality: MutableState<String>, extensionOkHttpClient: MutableState<OkHttpClient?>,
    hosterName: String
) {
    android.util.Log.d("ServerSwitch", "handleExtensionServerChange: hosterName=$hosterName")
    android.util.Log.d("ServerSwitch", "  extensionHosters=${extensionHosters.value?.map { it.hosterName }}")
    android.util.Log.d("ServerSwitch", "  extensionServers=${extensionServers.value.map { it.name }}")
    android.util.Log.d("ServerSwitch", "  source=${PlayerData.extensionSource}")
    // When no hoster matches, the name is looked up in the Tensei server list instead, so names
    // present in either list can still be switched.
    val hoster = extensionHosters.value?.find { it.hosterName == hosterName }
    if (hoster == null) {
        android.util.Log.w(
            "ServerSwitch",
            "  hoster not found in extensionHosters, attempting direct Tensei switch"
        )
        handleTenseiServerChange(
            extensionServers, currentVideoUrl, currentServerName, currentCategory,
            extensionStreamEntries, extensionVideoHeaders, currentReferer, episodeTrigger, hosterName
        )
        return
    }
    val source = PlayerData.extensionSource
    if (source == null) {
        handleTenseiServerChange(
            extensionServers, currentVideoUrl, currentServerName, currentCategory,
            extensionStreamEntries, extensionVideoHeaders, currentReferer, episodeTrigger, hosterName
        )
        return
    }
    handleAniyomiServerChange(
        scope, model, context, isLoadingStream, currentVideoUrl, currentReferer,
        currentSubtitleUrl, currentServerName, currentCategory, currentQualityOptions,
        currentQuality, extensionOkHttpClient, extensionVideoHeaders, episodeTrigger,
        hosterName, hoster, source
    )
}
