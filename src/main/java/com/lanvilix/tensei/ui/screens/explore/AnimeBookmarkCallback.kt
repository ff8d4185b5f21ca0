/*
 * Pairs one anime with a bookmark handler as a no-argument function that passes that anime when
 * invoked.
 */
package com.lanvilix.tensei.ui.screens.explore

import com.lanvilix.tensei.data.models.ExploreAnime

class AnimeBookmarkCallback(
    private val onBookmarkClick: (ExploreAnime) -> Unit,
    private val anime: ExploreAnime
) : () -> Unit {
    override fun invoke() {
        onBookmarkClick(anime)
    }
}
