/*
 * Sorts download entries in ascending episode order by passing both episode fields to
 * compareValues.
 */
package com.lanvilix.tensei.ui.screens.downloads

import com.lanvilix.tensei.download.EpisodeDownloadManager

class ByEpisodeComparatorB<T> : Comparator<EpisodeDownloadManager.DownloadInfo> {
    override fun compare(
        a: EpisodeDownloadManager.DownloadInfo,
        b: EpisodeDownloadManager.DownloadInfo
    ): Int = compareValues(a.episode, b.episode)
}
