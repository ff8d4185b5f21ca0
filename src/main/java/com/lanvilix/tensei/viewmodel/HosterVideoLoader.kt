package com.lanvilix.tensei.viewmodel

import com.lanvilix.tensei.util.ErrorHandler

import eu.kanade.tachiyomi.animesource.AnimeCatalogueSource
import eu.kanade.tachiyomi.animesource.model.Hoster
import eu.kanade.tachiyomi.animesource.model.Video

private class HosterVideoLoader(private val hoster: Hoster, private val source: AnimeCatalogueSource) {
    suspend fun load(): List<Video> {
        return try {
            // Lazy hosters always fetch; otherwise the prefilled list is used, and the source is
            // called only when it is null.
            if (hoster.lazy) source.getVideoList(hoster) else hoster.videoList ?: source.getVideoList(hoster)
        } catch (e: Throwable) {
            // Any Throwable, cancellation included, is reported and turned into an empty list.
            ErrorHandler.report("MainViewModel", "operation failed, returning empty list", e)
            emptyList()
        }
    }
}
