/*
 * Handles each emitted anime name by either selecting that anime's grouped downloads or requesting
 * a download dialog. The choice depends on whether batch episodes exist or any tracked download
 * for that name is still idle or queued.
 */
package com.lanvilix.tensei.ui.screens.downloads

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.lanvilix.tensei.download.EpisodeDownloadManager
import kotlinx.coroutines.flow.FlowCollector

class DownloadedAnimeCollector(private val downloadManager: EpisodeDownloadManager, private val groupedDownloads: List<EpisodeDownloadManager.GroupedDownload>, private val downloadsInfo: State<Map<String, EpisodeDownloadManager.DownloadInfo>>, private val showDownloadDialogFor: MutableState<Pair<Int, String>?>, private val selectedAnime: MutableState<EpisodeDownloadManager.GroupedDownload?>) : FlowCollector<String> {
    override suspend fun emit(animeName: String) {
        val batchEpisodes = downloadManager.getBatchEpisodes(animeName)
        // Only idle and queued entries count as active here.
        val hasActiveDownloads = downloadsInfo.value.values.any { it.animeName == animeName && (it.state == EpisodeDownloadManager.STATE_IDLE || it.state == EpisodeDownloadManager.STATE_QUEUED) }
        // If there are no batch episodes and nothing is idle or queued, the matching group is
        // selected; find gives null when no group has that name.
        if (batchEpisodes.isEmpty() && !hasActiveDownloads) {
            selectedAnime.value = groupedDownloads.find { it.animeName == animeName }
        } else {
            // The id comes from any tracked download, then from the group's first episode, else 0;
            // with no matches at all the dialog gets 0 paired with animeName.
            val animeId = downloadsInfo.value.values.find { it.animeName == animeName }?.animeId ?: (groupedDownloads.find { it.animeName == animeName }?.episodes?.firstOrNull()?.animeId ?: 0)
            showDownloadDialogFor.value = animeId to animeName
        }
    }
}
