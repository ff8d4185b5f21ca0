package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/** User statistics wrapper. */
@Serializable data class UserStatistics(val anime: UserAnimeStats)
