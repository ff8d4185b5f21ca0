/*
 * Fetches an episode's stream result for the view model's preferred category, turning any
 * exception into a logged warning and a null result.
 */
package com.lanvilix.tensei

import android.util.Log

import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.torrent.StreamUrlResult
import com.lanvilix.tensei.viewmodel.fetchStreamUrlForEpisode

suspend fun fetchStreamResult(
    viewModel: MainViewModel,
    anime: AnimeMedia,
    episodeNumber: Int,
): StreamUrlResult? {
    return try {
        // The preferred category is read once, when this call starts.
        fetchStreamUrlForEpisode(viewModel, anime, episodeNumber, viewModel.preferredCategory.value)
    } catch (e: Exception) {
        Log.w("Playback", "loadAndPlayEpisodeTensei: fetchStreamUrlForEpisode failed", e)
        null
    }
}
