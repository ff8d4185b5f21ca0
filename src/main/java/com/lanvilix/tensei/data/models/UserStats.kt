package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/** User stats wrapper. */
@Serializable data class UserStats(val statistics: UserStatistics)
