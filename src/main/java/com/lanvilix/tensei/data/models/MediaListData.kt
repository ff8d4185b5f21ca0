/*
 * Serializable root that serializes under the capitalized key "MediaListCollection", exactly
 * matching the property name.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MediaListData(
    val MediaListCollection: MediaListCollection
)
