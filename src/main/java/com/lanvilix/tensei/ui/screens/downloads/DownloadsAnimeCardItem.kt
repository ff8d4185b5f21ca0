/*
 * Renders one downloads card as a composable function object, wiring its select and delete
 * callbacks to passed-in MutableState holders.
 */
package com.lanvilix.tensei.ui.screens.downloads

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.lanvilix.tensei.download.EpisodeDownloadManager

internal class DownloadsAnimeCardItem(
    val group: EpisodeDownloadManager.GroupedDownload,
    val isOled: Boolean,
    val selectedAnime: MutableState<EpisodeDownloadManager.GroupedDownload?>,
    val showDeleteConfirm: MutableState<String?>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Keyed on group, so recompositions reuse these action objects and new ones are made only
        // when the group changes.
        val onSelect = remember(group) { SelectAnimeAction(group, selectedAnime) }
        val onDelete = remember(group) { ShowDeleteConfirmAction(group, showDeleteConfirm) }
        DownloadsAnimeCard(group, isOled, onSelect, onDelete)
    }
}
