package com.lanvilix.tensei.api

import kotlinx.serialization.Serializable

/**
 * With no defaults, skipType and interval must both appear in every result.
 */
@Serializable
data class AniSkipResult(
    val skipType: String,
    val interval: AniSkipInterval
)
