/*
 * Resolves an episode's magnet URI, returning any non-null existing value unchanged and fetching
 * one only when it is null.
 */
package com.lanvilix.tensei

import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.viewmodel.fetchMagnetForEpisode

suspend fun fetchMagnetUri(
    existingMagnetUri: String?,
    viewModel: MainViewModel,
    anime: AnimeMedia,
    episodeNumber: Int,
): String? {
    return existingMagnetUri
        ?: fetchMagnetForEpisode(viewModel, anime, episodeNumber)
}
