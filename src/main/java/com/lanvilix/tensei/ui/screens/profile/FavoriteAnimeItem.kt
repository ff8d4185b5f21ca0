/*
 * Draws one row of a lazy list of favorite anime: it looks up the anime at the given index, which
 * must lie within items, and hands it to FavoriteItem along with the title preference and two
 * callbacks bound to that anime.
 */
package com.lanvilix.tensei.ui.screens.profile

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.lanvilix.tensei.api.jikan.JikanFavoriteAnime

/**
 * Renders the favorite anime at an index.
 */
class FavoriteAnimeItem(
    private val items: List<JikanFavoriteAnime>,
    private val preferEnglishTitles: Boolean,
    private val onAnimeClick: (JikanFavoriteAnime) -> Unit,
    private val onRemoveFavorite: ((JikanFavoriteAnime) -> Unit)?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        // Remember the callbacks per item, keyed on the callback and the anime.
        val anime = items[index]

        // Keying remember on both the callback and the anime keeps the same action object across
        // recompositions, and builds a new one only when either changes.
        val onClick = remember(onAnimeClick, anime) {
            FavoriteAnimeClickAction(onAnimeClick, anime)
        }

        // Built even when onRemoveFavorite is null; the action then does nothing when called.
        val onRemove = remember(onRemoveFavorite, anime) {
            FavoriteAnimeRemoveAction(onRemoveFavorite, anime)
        }

        FavoriteItem(
            anime = anime,
            preferEnglishTitles = preferEnglishTitles,
            onClick = onClick,
            onRemoveFavorite = onRemove
        )
    }
}
