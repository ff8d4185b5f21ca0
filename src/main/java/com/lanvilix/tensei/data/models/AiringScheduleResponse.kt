/*
 * Wraps the airing schedule data in a required top-level data field for kotlinx.serialization.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AiringScheduleResponse(
    val data: AiringScheduleData
)
