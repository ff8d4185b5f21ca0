/*
 * Emits a download-failure toast saying no video sources were found for the given episode.
 */
package com.lanvilix.tensei.viewmodel

import com.lanvilix.tensei.MainViewModel

private class ToastNoVideoSources(private val model: MainViewModel, private val episodeNumber: Int) {
    suspend fun emit() {
        model._toastMessage.emit("Download failed for Ep $episodeNumber: No video sources found")
    }
}
