/*
 * Enumerates the four states a chapter download result can take.
 */
package com.lanvilix.tensei.ui.screens.manga

enum class ChapterDownloadResult {
    PENDING,
    DOWNLOADING,
    COMPLETED,
    FAILED
}
