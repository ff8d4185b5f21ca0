package com.lanvilix.tensei.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id is required; MangaDex ids are UUID strings.
 */
@Serializable
data class MangaDexMangaData(
    @SerialName("id") val id: String,
    @SerialName("type") val type: String? = null,
    @SerialName("attributes") val attributes: MangaDexMangaAttributes? = null
)
