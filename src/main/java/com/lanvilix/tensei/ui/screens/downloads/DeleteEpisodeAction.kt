/*
 * Writes its episode into the shared state when invoked, making it the pending delete target for
 * whatever reads that state.
 */
package com.lanvilix.tensei.ui.screens.downloads

import androidx.compose.runtime.MutableState
import com.lanvilix.tensei.download.EpisodeDownloadManager

class DeleteEpisodeAction(private val ep: EpisodeDownloadManager.DownloadInfo, private val episodeToDeleteState: MutableState<EpisodeDownloadManager.DownloadInfo?>) : Function0<Unit> {
    override operator fun invoke() {
        episodeToDeleteState.value = ep
    }
}
