/*
 * Serializable holder for a character's full and native names, both optional and null by default.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MangaCharacterName(
    val full: String? = null,
    val native: String? = null,
)
