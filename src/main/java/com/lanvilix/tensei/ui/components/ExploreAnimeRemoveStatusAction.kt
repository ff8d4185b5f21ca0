/*
 * Binds one anime to the remove-from-status callback, so a no-argument invoke forwards that anime.
 */
package com.lanvilix.tensei.ui.components

import com.lanvilix.tensei.data.models.ExploreAnime

class ExploreAnimeRemoveStatusAction(
    private val onRemoveFromLocalStatus: (ExploreAnime) -> Unit,
    private val anime: ExploreAnime
) : () -> Unit {
    override fun invoke() = onRemoveFromLocalStatus(anime)
}
