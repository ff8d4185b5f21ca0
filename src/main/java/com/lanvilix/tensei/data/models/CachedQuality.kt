/*
 * Serializable value tying a quality label to a URL and an integer width.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class CachedQuality(
    val quality: String,
    val url: String,
    val width: Int
)
