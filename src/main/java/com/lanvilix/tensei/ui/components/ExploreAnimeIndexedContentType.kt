/*
 * Reports a null content type for every index, so all items share one type.
 */
package com.lanvilix.tensei.ui.components

class ExploreAnimeIndexedContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Indexing items still throws for an out-of-range index.
     */
    override fun invoke(index: Int): Any? { items[index]; return null }
}
