package com.lanvilix.tensei.stream

import eu.kanade.tachiyomi.animesource.AnimeCatalogueSource
import eu.kanade.tachiyomi.animesource.model.Hoster
import eu.kanade.tachiyomi.animesource.model.SEpisode
import eu.kanade.tachiyomi.animesource.model.Track
import eu.kanade.tachiyomi.animesource.model.Video
import okhttp3.OkHttpClient

/**
 * What the player plays, handed over in memory: the videos of an episode with the chosen quality, subtitle and
 * audio for [PlayerActivity], and the extension source, episode and hosters the in-app player switches servers
 * with.
 */
object PlayerData {
    var videos: List<Video> = emptyList()
    var currentQualityIndex = 0
    var selectedSubtitle: Track? = null
    var selectedAudio: Track? = null
    var extensionClient: OkHttpClient? = null
    var animeTitle = ""
    var extensionSource: AnimeCatalogueSource? = null
    var extensionEpisode: SEpisode? = null
    var allHosters: List<Hoster> = emptyList()
}
