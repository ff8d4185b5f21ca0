/*
 * Binds one anime to the play callback; a no-argument invoke forwards that anime.
 */
package com.lanvilix.tensei.ui.components

import com.lanvilix.tensei.data.models.ExploreAnime

class ExploreAnimePlayAction(
    private val onPlayClick: (ExploreAnime) -> Unit,
    private val anime: ExploreAnime
) : () -> Unit {
    override fun invoke() = onPlayClick(anime)
}
