/*
 * Callback object that, when invoked, writes its group into the shared selectedAnime state,
 * replacing any earlier selection.
 */
package com.lanvilix.tensei.ui.screens.downloads

import androidx.compose.runtime.MutableState

import com.lanvilix.tensei.download.EpisodeDownloadManager

internal class SelectAnimeAction(
    val group: EpisodeDownloadManager.GroupedDownload,
    val selectedAnime: MutableState<EpisodeDownloadManager.GroupedDownload?>
) : () -> Unit {
    override fun invoke() { selectedAnime.value = group }
}
