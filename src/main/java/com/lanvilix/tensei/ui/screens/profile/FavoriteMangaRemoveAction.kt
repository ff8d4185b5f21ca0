/*
 * Binds a favorite manga to an optional remove callback; calling it does nothing when that
 * callback is null.
 */
package com.lanvilix.tensei.ui.screens.profile

import com.lanvilix.tensei.data.models.MangaFavorite

internal class FavoriteMangaRemoveAction(
    private val onRemoveMangaFavorite: ((MangaFavorite) -> Unit)?,
    private val manga: MangaFavorite,
) : () -> Unit {
    override fun invoke() {
        onRemoveMangaFavorite?.invoke(manga)
    }
}
