/*
 * Serializable value pairing a hoster URL with a hoster name.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class CachedHoster(
    val hosterUrl: String,
    val hosterName: String
)
