package com.lanvilix.tensei.api

import kotlinx.serialization.Serializable

/**
 * Property names double as JSON keys, so renaming one breaks decoding.
 */
@Serializable
data class AniSkipResponse(
    val found: Boolean,
    val results: List<AniSkipResult>
)
