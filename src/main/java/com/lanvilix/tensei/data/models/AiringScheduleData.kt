package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * Page stays capitalised because it is the JSON key.
 */
@Serializable
data class AiringScheduleData(
    val Page: AiringSchedulePage
)
