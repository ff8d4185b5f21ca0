/*
 * Holds romaji and English titles, either of which may be null.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class SimpleActivityTitle(
    val romaji: String?,
    val english: String?,
)
