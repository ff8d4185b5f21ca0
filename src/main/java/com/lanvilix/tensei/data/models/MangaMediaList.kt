/*
 * Serializable named group of manga entries, whose status field may be null.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MangaMediaList(
    val name: String,
    val status: String?,
    val entries: List<MangaMediaListEntry>
)
