package com.lanvilix.tensei

import android.content.Context
import android.util.Log
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.AnimeRelation
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.data.models.LocalAnimeEntry
import com.lanvilix.tensei.data.models.MangaMedia
import com.lanvilix.tensei.data.models.MangaRelation
import com.lanvilix.tensei.torrent.TorrentEngine
import com.lanvilix.tensei.util.toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts playback of episode ep. It either resolves the source in a coroutine or hands a cached
 * file straight to loadAndPlayEpisode. All player and torrent state is passed in as Compose state
 * holders and written by the callees.
 */
private fun onPlayEpisodeClick(
    scope: CoroutineScope,
    episodeLoading: MutableState<Boolean>,
    viewModel: MainViewModel,
    currentPlaybackTitle: MutableState<String>,
    torrentFileState: MutableState<String?>,
    torrentInfoHashState: MutableState<String?>,
    torrentRemainingEpisodesState: MutableState<List<Int>?>,
    torrentEpisode: MutableIntState,
    torrentFailedAttemptsState: MutableIntState,
    torrentErrorState: MutableState<String?>,
    torrentStartedAt: MutableLongState,
    enabledAddons: MutableState<Boolean>,
    addonSources: MutableState<List<AddonSource>>,
    context: Context,
    fetchStatus: MutableState<String>,
    engine: TorrentEngine,
    rawTitles: MutableState<List<String?>>,
    parsedEpData: MutableState<List<com.lanvilix.tensei.data.models.ParsedEpisodeData>>,
    isLoadingMoreAddons: MutableState<Boolean>,
    torrentError: MutableState<String?>,
    torrentLoading: MutableState<Boolean>,
    currentPlaybackMediaId: MutableState<String?>,
    currentPlaybackEpisode: MutableState<Int?>,
    currentPlaybackProgress: MutableState<Float?>,
    expectedEpFiles: MutableIntState,
    currentPlaybackPosition: MutableLongState,
    currentPlaybackRepeat: MutableState<Boolean>,
    currentPlaybackSeek: MutableState<Int?>,
    currentPlaybackQuality: MutableState<String?>,
    currentPlaybackAdaptive: MutableState<String?>,
    currentPlaybackTracks: MutableState<Boolean>,
    currentPlaybackIntroStart: MutableState<Int?>,
    currentPlaybackIntroEnd: MutableState<Int?>,
    currentPlaybackOutroStart: MutableState<Int?>,
    externalPlayerEnabled: MutableState<Boolean>,
    currentPlaybackUrl: MutableState<String?>,
    episodePlaying: MutableState<Boolean>,
    animeInfo: MutableIntState,
    currentPlaybackSubtitle: MutableState<String?>,
    currentPlaybackAudio: MutableState<String?>,
    currentPlaybackServer: MutableState<String?>,
    torrentLicense: State<String>,
    playerVisible: MutableState<Boolean>,
    playerError: MutableState<String?>,
    anime: AnimeMedia,
    ep: Int,
    cachedFile: String?
) {
    // With no cached file, the loading flag is raised before the coroutine starts, so the UI shows
    // loading right away. playEpisodeJob receives the same flag and is left to clear it.
    if (cachedFile == null) {
        episodeLoading.value = true
        scope.launch {
            playEpisodeJob(
                anime,
                ep,
                viewModel,
                currentPlaybackTitle,
                torrentFileState,
                torrentInfoHashState,
                torrentRemainingEpisodesState,
                torrentEpisode,
                torrentFailedAttemptsState,
                torrentErrorState,
                torrentStartedAt,
                enabledAddons,
                scope,
                addonSources,
                episodeLoading,
                context,
                fetchStatus,
                engine,
                rawTitles,
                parsedEpData,
                isLoadingMoreAddons,
                torrentError,
                torrentLoading,
                currentPlaybackMediaId,
                currentPlaybackEpisode,
                currentPlaybackProgress,
                expectedEpFiles,
                currentPlaybackPosition,
                currentPlaybackRepeat,
                currentPlaybackSeek,
                currentPlaybackQuality,
                currentPlaybackAdaptive,
                currentPlaybackTracks,
                currentPlaybackIntroStart,
                currentPlaybackIntroEnd,
                currentPlaybackOutroStart,
                externalPlayerEnabled,
                currentPlaybackUrl,
                episodePlaying,
                animeInfo,
                currentPlaybackSubtitle,
                currentPlaybackAudio,
                currentPlaybackServer,
                torrentLicense,
                playerVisible,
                playerError
            )
        }
    } else {
        // The cached path plays at once without touching episodeLoading here. If no title can be
        // made from the file name, it falls back to the episode number, e.g. ep = 3 gives "Episode
        // 3".
        val cachedTitle = sanitizeEpisodeTitle(cachedFile)
        currentPlaybackTitle.value = if (cachedTitle == null) "Episode ${ep}".toString() else cachedTitle
        loadAndPlayEpisode(
            viewModel,
            torrentFileState,
            torrentInfoHashState,
            torrentRemainingEpisodesState,
            torrentEpisode,
            torrentFailedAttemptsState,
            torrentErrorState,
            torrentStartedAt,
            enabledAddons,
            scope,
            addonSources,
            episodeLoading,
            context,
            fetchStatus,
            engine,
            rawTitles,
            parsedEpData,
            isLoadingMoreAddons,
            currentPlaybackTitle,
            torrentError,
            torrentLoading,
            currentPlaybackMediaId,
            currentPlaybackEpisode,
            currentPlaybackProgress,
            expectedEpFiles,
            currentPlaybackPosition,
            currentPlaybackRepeat,
            currentPlaybackSeek,
            currentPlaybackQuality,
            currentPlaybackAdaptive,
            currentPlaybackTracks,
            currentPlaybackIntroStart,
            currentPlaybackIntroEnd,
            currentPlaybackOutroStart,
            externalPlayerEnabled,
            currentPlaybackUrl,
            episodePlaying,
            animeInfo,
            currentPlaybackSubtitle,
            currentPlaybackAudio,
            currentPlaybackServer,
            torrentLicense,
            playerVisible,
            playerError,
            anime,
            ep
        )
    }
}
