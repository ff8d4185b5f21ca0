package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * User favorites response wrapper.
 */
@Serializable
data class UserFavoritesResponse(val data: UserFavoritesData)
