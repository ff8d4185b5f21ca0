/*
 * Serializable trailer id and site, each defaulting to null when absent.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MediaTrailer(
    val id: String? = null,
    val site: String? = null
)
