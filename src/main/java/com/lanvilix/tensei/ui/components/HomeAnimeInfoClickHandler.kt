/*
 * Handles the info action on a home anime card. It stores the card's bounds in the view model,
 * then passes the anime and bounds to the info callback.
 */
package com.lanvilix.tensei.ui.components

import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.AnimeMedia

internal class HomeAnimeInfoClickHandler(
    private val viewModel: MainViewModel?,
    private val anime: AnimeMedia,
    private val onInfoClick: (AnimeMedia, HomeAnimeCardBounds?) -> Unit
) : (HomeAnimeCardBounds?) -> Unit {
    override fun invoke(bounds: HomeAnimeCardBounds?) {
        // Stored first, so the bounds are current when onInfoClick runs. Null bounds are stored as
        // null.
        viewModel?.setHomeAnimeCardBounds(
            animeId = anime.id,
            cover = anime.cover,
            bounds = bounds?.bounds
        )
        onInfoClick(anime, bounds)
    }
}
