package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

/**
 * A missing favourites field decodes as null.
 */
@Serializable
data class MangaFavoritesViewer(
    val favourites: MangaFavoritesFavourites? = null
)
