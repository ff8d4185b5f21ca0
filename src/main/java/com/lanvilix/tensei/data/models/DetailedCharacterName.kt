/*
 * Holds a character's full and native names; either one is null when it is absent.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class DetailedCharacterName(
    val full: String? = null,
    val native: String? = null,
)
