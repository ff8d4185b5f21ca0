/*
 * Serializable wrapper that exposes the favorite anime entries as a nodes list.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class UserFavoritesAnime(
    val nodes: List<UserFavoriteAnime>
)
