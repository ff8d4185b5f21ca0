/*
 * Serializable container mapping string keys to cached stream entries.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class StreamCacheData(
    val entries: Map<String, StreamCacheEntry>
)
