/*
 * Turns a play callback and one anime into a no-argument action for that anime.
 */
package com.lanvilix.tensei.ui.screens.status

import com.lanvilix.tensei.data.models.AnimeMedia

internal class AnimePlayAction(
    private val onPlayClick: (AnimeMedia) -> Unit,
    private val anime: AnimeMedia,
) : () -> Unit {
    override fun invoke() {
        onPlayClick(anime)
    }
}
