/*
 * Maps a grid index to the unified item's String key through the key function.
 */
package com.lanvilix.tensei.ui.screens.search

internal class UnifiedSearchGridKey(
    private val key: (UnifiedSearchItem) -> String,
    private val items: List<UnifiedSearchItem>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(this.items[index])
}
