/*
 * Handles a card click by first storing this anime's card bounds, then forwarding the anime and
 * bounds to the click callback.
 */
package com.lanvilix.tensei.ui.components

import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.ExploreAnime

class ExploreAnimeClickCallback(
    private val viewModel: MainViewModel?,
    private val anime: ExploreAnime,
    private val onAnimeClick: (ExploreAnime, AnimeCardBounds?) -> Unit
) : (AnimeCardBounds?) -> Unit {
    override fun invoke(
        bounds: AnimeCardBounds?
    ) {
        // Runs before onAnimeClick. It does nothing when viewModel is null, and a null bounds is
        // stored as null.
        viewModel?.setExploreAnimeCardBounds(anime.id, anime.cover, bounds?.bounds)
        onAnimeClick(anime, bounds)
    }
}
