package com.lanvilix.tensei.torrent

/** A torrent's metadata as the app sees it: its name and its files in the torrent's order. */
data class TorrentMeta(val name: String, val files: List<TorrentFileEntry>)

/** One file of a torrent: its name, its path inside the torrent, its size and its index in the file list. */
data class TorrentFileEntry(val name: String, val path: String, val size: Long, val index: Int)
