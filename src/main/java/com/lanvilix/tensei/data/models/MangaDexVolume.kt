/*
 * Models one MangaDex volume: its label, a count, and its chapters in a map with string keys.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys missing from the JSON fall back to defaults: null for volume and chapters, zero for count.
 */
@Serializable
data class MangaDexVolume(
    @SerialName("volume") val volume: String? = null,
    @SerialName("count") val count: Int = 0,
    @SerialName("chapters") val chapters: Map<String, MangaDexVolumeChapter>? = null
)
