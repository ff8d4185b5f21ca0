/*
 * Emits a download-failure toast for one episode, quoting the exception's message.
 */
package com.lanvilix.tensei.viewmodel

import com.lanvilix.tensei.MainViewModel

private class ToastEpisodeDownloadFailure(private val model: MainViewModel, private val episodeNumber: Int, private val e: Exception) {
    suspend fun emit() {
        // A null exception message shows up as the text "null" in the toast.
        model._toastMessage.emit("Download failed for Ep $episodeNumber: ${e.message}")
    }
}
