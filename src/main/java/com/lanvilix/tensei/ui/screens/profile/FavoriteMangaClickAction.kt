/*
 * Binds a favorite manga to a click callback; a no-argument call passes that manga to it.
 */
package com.lanvilix.tensei.ui.screens.profile

import com.lanvilix.tensei.data.models.MangaFavorite

internal class FavoriteMangaClickAction(
    private val onMangaClick: (MangaFavorite) -> Unit,
    private val manga: MangaFavorite,
) : () -> Unit {
    override fun invoke() {
        onMangaClick(manga)
    }
}
