/*
 * Binds one anime to a status-click callback, giving a no-argument action that reports that anime.
 */
package com.lanvilix.tensei.ui.screens.status

import com.lanvilix.tensei.data.models.AnimeMedia

internal class AnimeStatusClickAction(
    private val onStatusClick: (AnimeMedia) -> Unit,
    private val anime: AnimeMedia,
) : () -> Unit {
    override fun invoke() {
        onStatusClick(anime)
    }
}
