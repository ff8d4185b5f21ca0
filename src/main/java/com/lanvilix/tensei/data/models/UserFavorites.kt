/*
 * Serializable wrapper whose anime property holds the user's favorite anime entries.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class UserFavorites(
    val anime: UserFavoritesAnime
)
