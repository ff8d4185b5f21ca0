package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * A resolved stream kept in the stream cache; servers defaults to an empty list.
 */
@Serializable
data class CachedStream(
    val url: String,
    val referer: String = "",
    val subtitleUrl: String? = null,
    val headers: Map<String, String> = emptyMap(),
    val servers: List<CachedServer> = emptyList()
)
