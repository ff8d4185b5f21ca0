package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/** User favorites wrapper. */
@Serializable data class UserFavoritesUser(val favourites: UserFavorites)
