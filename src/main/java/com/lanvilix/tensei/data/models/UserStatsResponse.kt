/*
 * Outer serializable layer that reads the JSON key data into a nested UserStatsData object.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class UserStatsResponse(
    val data: UserStatsData
)
