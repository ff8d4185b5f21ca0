/*
 * Result of a storage scan; permissionDenied marks an unreadable chosen folder.
 */
package com.lanvilix.tensei.data.manga

internal data class MangaScanResult(
    val manga: List<DownloadedManga> = emptyList(),
    val permissionDenied: Boolean = false
)
