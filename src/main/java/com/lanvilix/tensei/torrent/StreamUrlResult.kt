package com.lanvilix.tensei.torrent

import eu.kanade.tachiyomi.animesource.model.Track

/**
 * A direct stream of an episode as the magnet provider answers it: the address to play, its subtitles and request
 * headers, and every stream offered (one per sub/dub category) to choose from.
 */
data class StreamUrlResult(
    val url: String,
    val subtitles: List<Track>,
    val headers: Map<String, String>?,
    val streams: List<StreamEntry>,
)
