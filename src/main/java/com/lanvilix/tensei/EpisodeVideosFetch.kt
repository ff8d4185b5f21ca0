package com.lanvilix.tensei

import com.lanvilix.tensei.util.ErrorHandler

import eu.kanade.tachiyomi.animesource.AnimeCatalogueSource
import eu.kanade.tachiyomi.animesource.model.SEpisode
import eu.kanade.tachiyomi.animesource.model.Video

/**
 * Helper function to fetch episode videos from a source.
 * Any failure is reported and yields an empty list.
 */
internal suspend fun fetchEpisodeVideos(
    source: AnimeCatalogueSource,
    episode: SEpisode
): List<Video> {
    // Every Throwable is caught, not just Exception, so callers never see a failure; an empty list
    // means either no videos or an error.
    return try {
        source.getVideoList(episode)
    } catch (e: Throwable) {
        ErrorHandler.report("MainActivity", "getVideoList failed", e)
        emptyList<Video>()
    }
}
