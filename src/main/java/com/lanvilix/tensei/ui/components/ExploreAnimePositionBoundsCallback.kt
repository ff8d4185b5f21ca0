/*
 * On each layout pass, stores the card's root-relative rectangle with the anime's id and cover, so
 * its screen position stays current.
 */
package com.lanvilix.tensei.ui.components

import android.graphics.RectF
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.ExploreAnime

class ExploreAnimePositionBoundsCallback(
    private val viewModel: MainViewModel?,
    private val anime: ExploreAnime
) : (LayoutCoordinates) -> Unit {
    override fun invoke(
        coordinates: LayoutCoordinates
    ) {
        val pos = coordinates.positionInRoot()
        val size = coordinates.size
        // Right and bottom are position plus size, so position (10, 20) and size 100x150 give
        // RectF(10, 20, 110, 170). Nothing is stored when viewModel is null.
        viewModel?.setExploreAnimeCardBounds(anime.id, anime.cover, RectF(pos.x, pos.y, pos.x + size.width, pos.y + size.height))
    }
}
