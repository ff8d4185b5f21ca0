/*
 * Binds one anime to an info-click callback, so the caller need supply only the card's bounds.
 */
package com.lanvilix.tensei.ui.screens.status

import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.ui.components.HomeAnimeCardBounds

internal class AnimeInfoClickAction(
    private val onInfoClick: (AnimeMedia, HomeAnimeCardBounds) -> Unit,
    private val anime: AnimeMedia,
) : (HomeAnimeCardBounds) -> Unit {
    override fun invoke(bounds: HomeAnimeCardBounds) {
        // The bounds are forwarded as given.
        onInfoClick(anime, bounds)
    }
}
