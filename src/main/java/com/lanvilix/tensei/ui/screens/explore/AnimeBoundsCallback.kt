/*
 * Pairs one anime with a click handler as a one-argument function: the caller supplies the card
 * bounds, and the handler receives both.
 */
package com.lanvilix.tensei.ui.screens.explore

import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.ui.components.AnimeCardBounds

class AnimeBoundsCallback(
    private val onAnimeClick: (ExploreAnime, AnimeCardBounds) -> Unit,
    private val anime: ExploreAnime
) : (AnimeCardBounds) -> Unit {
    override fun invoke(bounds: AnimeCardBounds) {
        onAnimeClick(anime, bounds)
    }
}
