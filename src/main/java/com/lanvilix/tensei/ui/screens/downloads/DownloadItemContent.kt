/*
 * Renders one grouped download for each lazy-list position by wrapping the entry at the given
 * index in an animated card. The shared selection and delete-confirmation states are passed to the
 * card content unchanged.
 */
package com.lanvilix.tensei.ui.screens.downloads

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.lanvilix.tensei.download.EpisodeDownloadManager

class DownloadItemContent(
    private val items: List<EpisodeDownloadManager.GroupedDownload>,
    private val isOled: Boolean,
    private val selectedAnime: MutableState<EpisodeDownloadManager.GroupedDownload?>,
    private val showDeleteConfirm: MutableState<String?>
) : LazyContent {

    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, because no bounds check is made before this lookup.
        val download = items[index]

        AnimatedDownloadCard {
            DownloadCardContent(
                download = download,
                isOled = isOled,
                selectedAnime = selectedAnime,
                showDeleteConfirm = showDeleteConfirm
            )
        }
    }
}
