/*
 * Builds a no-argument click callback that passes the character's id to the handler.
 */
package com.lanvilix.tensei.ui.screens.details

import com.lanvilix.tensei.data.models.DetailedAnimeCharacterNode

fun characterClickAction(
    character: DetailedAnimeCharacterNode,
    onCharacterClick: (Int) -> Unit
): () -> Unit = {
    onCharacterClick(character.id)
}
