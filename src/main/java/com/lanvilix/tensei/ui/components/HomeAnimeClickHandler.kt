/*
 * Handles a click on a home anime card. It stores the card's bounds in the view model, then passes
 * the anime and bounds to the click callback.
 */
package com.lanvilix.tensei.ui.components

import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.AnimeMedia

internal class HomeAnimeClickHandler(
    private val viewModel: MainViewModel?,
    private val anime: AnimeMedia,
    private val onAnimeClick: (AnimeMedia, HomeAnimeCardBounds?) -> Unit
) : (HomeAnimeCardBounds?) -> Unit {
    override fun invoke(bounds: HomeAnimeCardBounds?) {
        // Runs before the callback, so the stored bounds are current when it runs. Null bounds are
        // stored as null.
        viewModel?.setHomeAnimeCardBounds(
            animeId = anime.id,
            cover = anime.cover,
            bounds = bounds?.bounds
        )
        onAnimeClick(anime, bounds)
    }
}
