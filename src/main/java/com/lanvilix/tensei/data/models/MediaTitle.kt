/*
 * Serializable title pair in romaji and English, where either may be null.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MediaTitle(
    val romaji: String?,
    val english: String?
)
