/*
 * Fetches skip timestamps for the current episode from AnimeSkipService and stores them in the
 * given Compose state. It looks them up by MAL id when that id is positive, otherwise by name, and
 * otherwise does nothing.
 */
package com.lanvilix.tensei.ui.screens.player

import com.lanvilix.tensei.api.AnimeSkipService
import com.lanvilix.tensei.data.models.EpisodeTimestamps

suspend fun loadEpisodeTimestamps(
    malId: Int,
    animeSkipService: AnimeSkipService,
    currentEpisode: Int,
    epLength: Int,
    animeName: String,
    animeYear: Int?,
    animeId: Int,
    episodeTimestamps: androidx.compose.runtime.MutableState<EpisodeTimestamps?>
) {
    try {
        val timestamps = if (malId > 0) {
            animeSkipService.getSkipTimestampsWithFallback(malId, currentEpisode, epLength, animeName, animeYear, animeId)
        } else if (animeName.isNotEmpty()) {
            animeSkipService.getSkipTimestampsByName(animeName, currentEpisode, epLength, animeYear)
        } else {
            null
        }
        // Results with no timestamps are ignored, so an earlier value is kept rather than cleared.
        if (timestamps != null && timestamps.hasTimestamps()) {
            episodeTimestamps.value = timestamps
        }
    } catch (e: Exception) {
        // Failures leave the current timestamps unchanged
    }
}
