/*
 * Callback that, when invoked, stores its group's animeName in showDeleteConfirm, so readers of
 * that state get a name rather than the group itself.
 */
package com.lanvilix.tensei.ui.screens.downloads

import androidx.compose.runtime.MutableState

import com.lanvilix.tensei.download.EpisodeDownloadManager

internal class ShowDeleteConfirmAction(
    val group: EpisodeDownloadManager.GroupedDownload,
    val showDeleteConfirm: MutableState<String?>
) : () -> Unit {
    override fun invoke() { showDeleteConfirm.value = group.animeName }
}
