/*
 * Emits a download-failure toast naming the episode number and saying the anime's title could not
 * be found in the extension.
 */
package com.lanvilix.tensei.viewmodel

import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.AnimeMedia

private class ToastAnimeNotFound(private val model: MainViewModel, private val episodeNumber: Int, private val anime: AnimeMedia) {
    suspend fun emit() {
        model._toastMessage.emit("Download failed for Ep $episodeNumber: Could not find '${anime.title}' in extension")
    }
}
