/*
 * Orders torrent file entries by the natural ordering of their path values.
 */
package com.lanvilix.tensei

import com.lanvilix.tensei.torrent.TorrentFileEntry

import kotlin.comparisons.compareValues

/**
 * Comparator for sorting TorrentFileEntry by path.
 */
internal class PathComparator : Comparator<TorrentFileEntry> {
    /**
     * compareValues puts a null path before any non-null one and treats two nulls as equal.
     */
    override fun compare(first: TorrentFileEntry, second: TorrentFileEntry): Int =
        compareValues(first.path, second.path)
}
