/*
 * Holds a page's list of airing schedule entries; decoding fails if the list field is absent.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class AiringSchedulePage(
    val airingSchedules: List<AiringScheduleEntry>
)
