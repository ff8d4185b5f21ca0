/*
 * Draws one row of a lazy list of favorite manga: it looks up the manga at the given index, which
 * must lie within items, and hands it to MangaFavoriteItem along with the title preference and two
 * callbacks bound to that manga.
 */
package com.lanvilix.tensei.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lanvilix.tensei.data.models.MangaFavorite

/**
 * Renders the favorite manga at an index.
 */
class FavoriteMangaItem(
    private val items: List<MangaFavorite>,
    private val preferEnglishTitles: Boolean,
    private val onMangaClick: (MangaFavorite) -> Unit,
    private val onRemoveMangaFavorite: ((MangaFavorite) -> Unit)?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Remember the manga callbacks per item
        val manga = items[index]

        // Keying remember on both the callback and the manga keeps the same action object across
        // recompositions.
        val onClick = remember(onMangaClick, manga) {
            FavoriteMangaClickAction(onMangaClick, manga)
        }

        // Built even when onRemoveMangaFavorite is null; the action then does nothing when called.
        val onRemove = remember(onRemoveMangaFavorite, manga) {
            FavoriteMangaRemoveAction(onRemoveMangaFavorite, manga)
        }

        MangaFavoriteItem(
            manga = manga,
            preferEnglishTitles = preferEnglishTitles,
            onClick = onClick,
            onRemoveFavorite = onRemove
        )
    }
}
