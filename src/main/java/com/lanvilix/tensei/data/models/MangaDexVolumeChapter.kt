package com.lanvilix.tensei.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode to defaults: null chapter and id, no others, count zero.
 */
@Serializable
data class MangaDexVolumeChapter(
    @SerialName("chapter") val chapter: String? = null,
    @SerialName("id") val id: String? = null,
    @SerialName("others") val others: List<String> = emptyList(),
    @SerialName("count") val count: Int = 0
)
