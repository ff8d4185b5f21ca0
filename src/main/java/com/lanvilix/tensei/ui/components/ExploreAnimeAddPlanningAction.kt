/*
 * Binds one anime to the add-to-planning callback so a no-argument invoke forwards that anime.
 */
package com.lanvilix.tensei.ui.components

import com.lanvilix.tensei.data.models.ExploreAnime

class ExploreAnimeAddPlanningAction(
    private val onAddToLocalPlanning: (ExploreAnime) -> Unit,
    private val anime: ExploreAnime
) : () -> Unit {
    override fun invoke() = onAddToLocalPlanning(anime)
}
