/*
 * Looks up skip timestamps for a downloaded episode and publishes them to state as a best-effort
 * step. Any exception is passed to ErrorHandler.ignore and dropped, so a failed lookup leaves the
 * state unchanged.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.runtime.MutableState
import com.lanvilix.tensei.api.AnimeSkipService
import com.lanvilix.tensei.data.models.EpisodeTimestamps
import com.lanvilix.tensei.download.EpisodeDownloadManager
import com.lanvilix.tensei.util.ErrorHandler

internal suspend fun fetchEpisodeTimestamps(
    currentDownload: EpisodeDownloadManager.DownloadInfo,
    animeSkipService: AnimeSkipService,
    actualEpisodeLength: MutableState<Long?>,
    episodeTimestamps: MutableState<com.lanvilix.tensei.data.models.EpisodeTimestamps?>,
) {
    try {
        val malId = currentDownload.malId
        val episodeNum = currentDownload.episode
        // The episode length is needed first. While it is unknown, the function returns without a
        // lookup, so it is only useful once the duration is known.
        val durationMs = getActualEpisodeLength(actualEpisodeLength) ?: return
        // Integer division truncates, so 1,439,500 ms becomes 1439 seconds.
        val durationSec = (durationMs / 1000).toInt()
        // A positive MAL id selects the id-based lookup with its fallback. Otherwise a non-empty
        // name is used, and with neither, no lookup is made.
        val ts = if (malId != null && malId > 0) {
            animeSkipService.getSkipTimestampsWithFallback(
                malId = malId,
                episodeNum = episodeNum,
                durationSec = durationSec,
                title = currentDownload.animeName,
                year = currentDownload.year,
                aniListId = currentDownload.animeId,
            )
        } else if (currentDownload.animeName.isNotEmpty()) {
            animeSkipService.getSkipTimestampsByName(
                title = currentDownload.animeName,
                episodeNum = episodeNum,
                durationSec = durationSec,
                year = currentDownload.year,
            )
        } else null
        // Only a result that holds timestamps overwrites the state, so an empty reply keeps any
        // earlier value.
        if (ts != null && ts.hasTimestamps()) {
            setEpisodeTimestamps(episodeTimestamps, ts)
        }
    } catch (e: Exception) {
        ErrorHandler.ignore("OfflinePlayerScreen", "best-effort operation failed", e)
    }
}
