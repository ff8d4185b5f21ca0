/*
 * A no-argument click handler that passes the bound entry's id and nullable format to
 * onMediaClick.
 */
package com.lanvilix.tensei.ui.screens.character

import com.lanvilix.tensei.data.models.CharacterAnimeNode

internal class StaffMediaClickAction(
    private val onMediaClick: (Int, String?) -> Unit,
    private val anime: CharacterAnimeNode,
) : () -> Unit {
    override fun invoke() {
        onMediaClick(anime.id, anime.format)
    }
}
