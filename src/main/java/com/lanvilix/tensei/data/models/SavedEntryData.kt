package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * The "data" of a SaveMediaListEntry mutation: the entry as saved.
 */
@Serializable
data class SavedEntryData(
    val SaveMediaListEntry: MediaListEntry? = null
)
