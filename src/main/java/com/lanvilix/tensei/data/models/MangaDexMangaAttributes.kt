package com.lanvilix.tensei.data.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Titles keyed by language code; missing keys decode as empty.
 */
@Serializable
data class MangaDexMangaAttributes(
    @SerialName("title") val title: Map<String, String> = emptyMap(),
    @SerialName("altTitles") val altTitles: List<Map<String, String>> = emptyList()
)
