/*
 * Binds a favorite anime to a click callback; a no-argument call passes that anime to it.
 */
package com.lanvilix.tensei.ui.screens.profile

import com.lanvilix.tensei.api.jikan.JikanFavoriteAnime

internal class FavoriteAnimeClickAction(
    private val onAnimeClick: (JikanFavoriteAnime) -> Unit,
    private val anime: JikanFavoriteAnime,
) : () -> Unit {
    override fun invoke() {
        onAnimeClick(anime)
    }
}
