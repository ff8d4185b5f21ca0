package com.lanvilix.tensei.api.myanimelist

import kotlinx.serialization.Serializable

/**
 * Both sizes default to null, so JSON missing either key still decodes.
 */
@Serializable
data class MalPicture(
    val medium: String? = null,
    val large: String? = null
)
