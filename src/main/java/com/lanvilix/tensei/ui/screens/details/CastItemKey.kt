/*
 * Adapts a key function taking index and node to the index-only form by looking up the node in
 * items.
 */
package com.lanvilix.tensei.ui.screens.details

import com.lanvilix.tensei.data.models.DetailedAnimeCharacterNode

internal class CastItemKey(
    private val key: (Int, DetailedAnimeCharacterNode) -> Any,
    private val items: List<DetailedAnimeCharacterNode>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
