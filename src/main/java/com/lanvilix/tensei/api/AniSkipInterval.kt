package com.lanvilix.tensei.api

import kotlinx.serialization.Serializable

/**
 * Both times are required, so a JSON body missing either one fails to decode.
 */
@Serializable
data class AniSkipInterval(
    val startTime: Double,
    val endTime: Double
)
