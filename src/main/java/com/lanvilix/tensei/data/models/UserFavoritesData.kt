/*
 * Serializable root whose capitalized User property is matched by that exact key.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class UserFavoritesData(
    val User: UserFavoritesUser
)
