package com.lanvilix.tensei.viewmodel

import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.util.ErrorHandler

import eu.kanade.tachiyomi.animesource.AnimeCatalogueSource
import eu.kanade.tachiyomi.animesource.model.Hoster
import eu.kanade.tachiyomi.animesource.model.SEpisode
import eu.kanade.tachiyomi.animesource.model.Track
import eu.kanade.tachiyomi.animesource.model.Video
import kotlinx.coroutines.CancellationException

private class HosterVideoLoader(private val hoster: Hoster, private val source: AnimeCatalogueSource) {
    suspend fun load(): List<Video> {
        return try {
            // Lazy hosters always fetch; otherwise the prefilled list is used, and the source is
            // called only when it is null.
            if (hoster.lazy) source.getVideoList(hoster) else hoster.videoList ?: source.getVideoList(hoster)
        } catch (e: Exception) {
            // A cancellation goes on to the caller; any other failure is reported and turned into
            // an empty list.
            if (e is CancellationException) throw e
            ErrorHandler.report("MainViewModel", "operation failed, returning empty list", e)
            emptyList()
        }
    }
}

/**
 * Resolves an episode through the installed extension [packageName]: the anime is searched by its title (then
 * its English title), the episode found by number, and the first hoster with videos plays. Results are kept per
 * anime and episode until invalidated. Null when any step finds nothing.
 */
suspend fun MainViewModel.playEpisodeWithExtension(
    anime: AnimeMedia,
    episodeNumber: Int,
    packageName: String,
): MainViewModel.ExtensionStreamResult? {
    val key = "${anime.id}:$episodeNumber"
    extensionStreamCache[key]?.let { return it }
    val source = loadAnimeSource(packageName) ?: run {
        _toastMessage.emit("Extension '$packageName' not found")
        return null
    }
    return try {
        val found = listOfNotNull(anime.title, anime.titleEnglish)
            .firstNotNullOfOrNull { source.getSearchAnime(1, it).animes.firstOrNull() } ?: return null
        val episode = source.getEpisodeList(found).find { it.episode_number.toInt() == episodeNumber } ?: return null
        val hosters = source.getHosterList(episode)
        hosters.firstNotNullOfOrNull { hoster ->
            HosterVideoLoader(hoster, source).load().takeIf { it.isNotEmpty() }
        }?.let { videos ->
            streamResult(source, videos, hosters, episode, PlayEpisodeSubtitleComparator(defaultSubtitleLang.value))
        }?.also { extensionStreamCache[key] = it }
    } catch (e: Exception) {
        if (e is CancellationException) throw e
        ErrorHandler.report("MainViewModel", "extension playback failed", e)
        null
    }
}

/**
 * The videos of one [hoster] of the episode playing, for a server switch; null when it has none.
 */
suspend fun MainViewModel.fetchExtensionHosterVideos(
    source: AnimeCatalogueSource,
    hoster: Hoster,
): MainViewModel.ExtensionStreamResult? {
    val videos = HosterVideoLoader(hoster, source).load().takeIf { it.isNotEmpty() } ?: return null
    return streamResult(source, videos, null, null, HosterSwitchSubtitleComparator(defaultSubtitleLang.value))
}

// The first video plays; its subtitles in the preferred language order give the side-loaded subtitle.
private fun streamResult(
    source: AnimeCatalogueSource,
    videos: List<Video>,
    hosters: List<Hoster>?,
    episode: SEpisode?,
    subtitleOrder: Comparator<Track>,
): MainViewModel.ExtensionStreamResult {
    val video = videos.first()
    val headers = video.headers?.let { h -> h.names().associateWith { h[it].orEmpty() } }
    return MainViewModel.ExtensionStreamResult(
        url = video.videoUrl,
        referer = headers?.get("Referer").orEmpty(),
        videoTitle = video.videoTitle,
        videos = videos,
        hosters = hosters,
        source = source,
        episode = episode,
        extensionClient = source.client,
        videoHeaders = headers,
        subtitleUrl = video.subtitleTracks.sortedWith(subtitleOrder).firstOrNull()?.url,
    )
}
