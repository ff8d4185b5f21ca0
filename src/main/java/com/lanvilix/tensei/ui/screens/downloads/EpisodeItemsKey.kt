/*
 * Maps a grid index to a key computed from the item there.
 */
package com.lanvilix.tensei.ui.screens.downloads

class EpisodeItemsKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : ((Int) -> Any) {
    override fun invoke(p1: Int): Any = key(items[p1])
}
