package com.lanvilix.tensei

import com.lanvilix.tensei.util.ErrorHandler

import eu.kanade.tachiyomi.animesource.AnimeCatalogueSource
import eu.kanade.tachiyomi.animesource.model.SEpisode
import eu.kanade.tachiyomi.animesource.model.Video
import kotlinx.coroutines.CancellationException

/**
 * Helper function to fetch episode videos from a source.
 * Any failure but a cancellation is reported and yields an empty list.
 */
internal suspend fun fetchEpisodeVideos(
    source: AnimeCatalogueSource,
    episode: SEpisode
): List<Video> {
    // A cancellation goes on to the caller; other failures give an empty list, so an empty list
    // means either no videos or an error.
    return try {
        source.getVideoList(episode)
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        ErrorHandler.report("MainActivity", "getVideoList failed", e)
        emptyList<Video>()
    }
}
