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

