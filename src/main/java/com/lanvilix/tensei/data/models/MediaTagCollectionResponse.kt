/*
 * Serializable wrapper whose required data field holds a MediaTagCollectionData.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MediaTagCollectionResponse(
    val data: MediaTagCollectionData
)
