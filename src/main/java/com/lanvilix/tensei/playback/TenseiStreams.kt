package com.lanvilix.tensei.playback

import com.lanvilix.tensei.data.models.ServerInfo
import com.lanvilix.tensei.torrent.StreamEntry
import eu.kanade.tachiyomi.animesource.model.Track

/** The stream of the preferred sub/dub category, else the first one; null when there are none. */
fun selectPreferredTenseiStream(streams: List<StreamEntry>, preferredCategory: String): StreamEntry? =
    streams.firstOrNull { it.lang.equals(preferredCategory, ignoreCase = true) } ?: streams.firstOrNull()

/** One server per direct stream, named by its category ("SUB", "DUB"). */
fun buildTenseiServerList(streams: List<StreamEntry>): List<ServerInfo> =
    streams.map { ServerInfo(name = it.lang.uppercase(), url = it.url) }

/** The English subtitles, else the first; null when there are none. */
fun pickTenseiSubtitleUrl(tracks: List<Track>): String? =
    (tracks.firstOrNull { it.lang.startsWith("en", ignoreCase = true) } ?: tracks.firstOrNull())?.url
