package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * The property name is the JSON key, so it must stay "MediaTagCollection".
 */
@Serializable
data class MediaTagCollectionData(
    val MediaTagCollection: List<MediaTag> = emptyList()
)
