package com.lanvilix.tensei.torrent

import android.content.Context

/**
 * The app's torrent engine, created once by TenseiApplication. Its streaming work joins with the torrent job.
 */
class TorrentEngine(private val context: Context)
