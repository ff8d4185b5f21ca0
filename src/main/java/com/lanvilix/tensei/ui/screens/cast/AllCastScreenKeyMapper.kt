/*
 * Turns a per-character key function into an index-based one by looking up items[index] first.
 */
package com.lanvilix.tensei.ui.screens.cast

import com.lanvilix.tensei.data.models.CharacterData

internal class AllCastScreenKeyMapper(
    private val key: (CharacterData) -> Any,
    private val items: List<CharacterData>
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
