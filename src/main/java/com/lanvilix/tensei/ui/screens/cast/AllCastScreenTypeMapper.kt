/*
 * Turns a per-character content-type function into an index-based one, and passes a null result
 * through unchanged.
 */
package com.lanvilix.tensei.ui.screens.cast

import com.lanvilix.tensei.data.models.CharacterData

internal class AllCastScreenTypeMapper(
    private val contentType: (CharacterData) -> Any?,
    private val items: List<CharacterData>
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
