/*
 * Turns a per-item content-type function into the index-based lookup the unified search grid
 * calls.
 */
package com.lanvilix.tensei.ui.screens.search

internal class UnifiedSearchGridContentType(
    private val contentType: (UnifiedSearchItem) -> Any?,
    private val items: List<UnifiedSearchItem>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(this.items[index])
}
