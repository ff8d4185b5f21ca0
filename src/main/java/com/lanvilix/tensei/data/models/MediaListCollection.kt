/*
 * Serializable wrapper that groups several MediaList objects into a single collection.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MediaListCollection(
    val lists: List<MediaList>
)
