/*
 * Gives the key for the anime entry at an index; an index outside items throws.
 */
package com.lanvilix.tensei.ui.screens.character

import com.lanvilix.tensei.data.models.CharacterAnimeNode

internal class StaffItemsKey(private val key: (CharacterAnimeNode) -> Any?, private val items: List<CharacterAnimeNode>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
