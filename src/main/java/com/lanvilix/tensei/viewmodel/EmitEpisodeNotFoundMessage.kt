/*
 * Emits a toast saying an episode's download failed because the extension lacks that episode.
 */
package com.lanvilix.tensei.viewmodel

import com.lanvilix.tensei.MainViewModel

private suspend fun MainViewModel.emitEpisodeNotFoundMessage(episodeNumber: Int) {
    _toastMessage.emit("Download failed for Ep $episodeNumber: Episode not found in extension")
}
