/*
 * Serializable holder whose property name User is used as its JSON key, with no renaming.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class UserStatsData(
    val User: UserStats
)
