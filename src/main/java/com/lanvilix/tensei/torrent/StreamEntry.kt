package com.lanvilix.tensei.torrent

import eu.kanade.tachiyomi.animesource.model.Track

/** One stream of a direct-stream episode: its address, audio language, request headers and subtitles. */
data class StreamEntry(
    val url: String,
    val lang: String,
    val headers: Map<String, String>,
    val subtitles: List<Track>,
)
