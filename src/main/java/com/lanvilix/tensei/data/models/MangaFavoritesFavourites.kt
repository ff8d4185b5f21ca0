/*
 * Serializable holder for an optional page of manga favourites.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MangaFavoritesFavourites(
  val manga: MangaFavoritesPage? = null
)
