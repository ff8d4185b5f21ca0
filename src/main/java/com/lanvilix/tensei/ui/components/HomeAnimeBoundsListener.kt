/*
 * Reports a home anime card's on-screen rectangle to the view model whenever layout coordinates
 * arrive. If the view model is null, nothing is recorded.
 */
package com.lanvilix.tensei.ui.components

import android.graphics.RectF

import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInRoot

import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.AnimeMedia

internal class HomeAnimeBoundsListener(
    private val viewModel: MainViewModel?,
    private val anime: AnimeMedia
) : (LayoutCoordinates) -> Unit {
    override fun invoke(coordinates: LayoutCoordinates) {
        val pos = coordinates.positionInRoot()
        val size = coordinates.size
        // Position (10, 200) with size 300x450 gives left 10, top 200, right 310, bottom 650, all
        // in root pixels.
        val b = RectF(
            pos.x,
            pos.y,
            pos.x + size.width,
            pos.y + size.height
        )
        viewModel?.setHomeAnimeCardBounds(
            animeId = anime.id,
            cover = anime.cover,
            bounds = b
        )
    }
}
