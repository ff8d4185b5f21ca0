/*
 * Serializable top-level model that wraps one required Viewer value.
 */
package com.lanvilix.tensei.data.models

import kotlinx.serialization.Serializable

@Serializable
data class MangaFavoritesData(
  val Viewer: MangaFavoritesViewer
)
