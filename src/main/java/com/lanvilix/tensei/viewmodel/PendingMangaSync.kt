/*
 * Plain record: type and media id, plus optional status, progress, entry id and score.
 */
package com.lanvilix.tensei.viewmodel

internal data class PendingMangaSync(
    val type: String,
    val mediaId: Int,
    val status: String? = null,
    val progress: Int? = null,
    val entryId: Int? = null,
    val score: Int? = null
)
