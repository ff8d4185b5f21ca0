package com.lanvilix.tensei.ui.components

import android.graphics.RectF

/**
 * Bounds of an anime card.
 *
 * @property animeId The ID of the anime
 * @property coverUrl The cover image URL
 * @property bounds The card's rectangle bounds
 */
data class HomeAnimeCardBounds(
    val animeId: Int,
    val coverUrl: String,
    val bounds: RectF
)
