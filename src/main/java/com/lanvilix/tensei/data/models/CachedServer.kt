/*
 * Serializable server entry holding a name, a URL and a list of CachedQuality values.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * Because qualities defaults to empty, input that lacks that field still decodes.
 */
@Serializable
data class CachedServer(
    val name: String,
    val url: String,
    val qualities: List<CachedQuality> = emptyList()
)
