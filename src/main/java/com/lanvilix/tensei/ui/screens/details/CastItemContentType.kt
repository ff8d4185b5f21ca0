/*
 * Gives every cast index a null content type, but reading items[index] first makes an out-of-range
 * index throw.
 */
package com.lanvilix.tensei.ui.screens.details

import com.lanvilix.tensei.data.models.DetailedAnimeCharacterNode

internal class CastItemContentType(
    private val items: List<DetailedAnimeCharacterNode>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
