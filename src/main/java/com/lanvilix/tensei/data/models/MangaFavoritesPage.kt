/*
 * Serializable page that wraps a list of MangaFavorite nodes.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MangaFavoritesPage(
  val nodes: List<MangaFavorite> = emptyList()
)
