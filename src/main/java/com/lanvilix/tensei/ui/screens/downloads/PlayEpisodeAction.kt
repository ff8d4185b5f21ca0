/*
 * Binds one episode to a play callback so it can be passed along as a no-argument action.
 */
package com.lanvilix.tensei.ui.screens.downloads

import com.lanvilix.tensei.download.EpisodeDownloadManager

class PlayEpisodeAction(private val onPlay: (EpisodeDownloadManager.DownloadInfo) -> Unit, private val ep: EpisodeDownloadManager.DownloadInfo) : Function0<Unit> {
    override operator fun invoke() {
        onPlay(ep)
    }
}
