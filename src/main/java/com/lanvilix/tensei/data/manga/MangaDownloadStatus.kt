/*
 * Stages a single download can be in, from queued to finished.
 */
package com.lanvilix.tensei.data.manga

enum class MangaDownloadStatus {
    QUEUED,
    DOWNLOADING,
    COMPLETED,
    FAILED,
    CANCELLED
}
