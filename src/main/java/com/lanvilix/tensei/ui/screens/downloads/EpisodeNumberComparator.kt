/*
 * Sorts downloaded episodes into ascending order of episode number.
 */
package com.lanvilix.tensei.ui.screens.downloads

import com.lanvilix.tensei.download.EpisodeDownloadManager

/**
 * Orders downloaded episodes by episode number.
 */
class EpisodeNumberComparator : Comparator<EpisodeDownloadManager.DownloadInfo> {
    override fun compare(first: EpisodeDownloadManager.DownloadInfo, second: EpisodeDownloadManager.DownloadInfo): Int {
        // Equal episode numbers compare as 0, so a stable sort keeps their existing order.
        return compareValues(first.episode, second.episode)
    }
}
