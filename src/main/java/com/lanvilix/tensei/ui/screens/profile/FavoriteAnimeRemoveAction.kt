/*
 * Binds a favorite anime to an optional remove callback; calling it does nothing when that
 * callback is null.
 */
package com.lanvilix.tensei.ui.screens.profile

import com.lanvilix.tensei.api.jikan.JikanFavoriteAnime

internal class FavoriteAnimeRemoveAction(
    private val onRemoveFavorite: ((JikanFavoriteAnime) -> Unit)?,
    private val anime: JikanFavoriteAnime,
) : () -> Unit {
    override fun invoke() {
        onRemoveFavorite?.invoke(anime)
    }
}
