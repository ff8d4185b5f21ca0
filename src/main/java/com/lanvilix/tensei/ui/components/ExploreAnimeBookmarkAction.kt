/*
 * Pairs an anime with its bookmark callback; invoking it without arguments passes that anime on.
 */
package com.lanvilix.tensei.ui.components

import com.lanvilix.tensei.data.models.ExploreAnime

class ExploreAnimeBookmarkAction(
    private val onBookmarkClick: (ExploreAnime) -> Unit,
    private val anime: ExploreAnime
) : () -> Unit {
    override fun invoke() = onBookmarkClick(anime)
}
