/*
 * Returns null for every index, after first reading items[index].
 */
package com.lanvilix.tensei.ui.screens.downloads

class EpisodeItemsIndexedContentType(
    private val items: List<Any?>,
) : ((Int) -> Any?) {
    override fun invoke(p1: Int): Any? = items[p1].let { null }
}
