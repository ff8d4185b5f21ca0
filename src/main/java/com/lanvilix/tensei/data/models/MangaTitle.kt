/*
 * Serializable title holding romaji and English strings, each optional and null when missing.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MangaTitle(
    val romaji: String? = null,
    val english: String? = null
)
