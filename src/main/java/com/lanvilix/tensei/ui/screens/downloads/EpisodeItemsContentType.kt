/*
 * Turns an item-based content-type lambda into an index-based one by looking up items[index].
 */
package com.lanvilix.tensei.ui.screens.downloads

class EpisodeItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : ((Int) -> Any?) {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
