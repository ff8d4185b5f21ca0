/*
 * A cancellation callback for an episode torrent download: it logs the episode, unregisters the
 * given listener from the engine, then removes the engine's current torrent, ignoring the cause.
 */
package com.lanvilix.tensei.ui.screens.downloads

import android.util.Log

import com.lanvilix.tensei.torrent.TorrentEngine

internal class EpisodeTorrentCancelHandler(
    private val ep: Int,
    private val listener: TorrentEngine.EngineListener,
    private val engine: TorrentEngine
) : (Throwable?) -> Unit {
    override fun invoke(e: Throwable?) {
        Log.e("AnimeDownload", "downloadTorrentEpisode: invokeOnCancellation FIRED for ep $ep — removing listener + removing torrent")
        engine.removeListener(listener)
        engine.removeCurrentTorrent()
    }
}
