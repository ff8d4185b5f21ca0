/*
 * Turns a per-anime content-type function into the index-based lookup a lazy grid calls, reading
 * from the items list.
 */
package com.lanvilix.tensei.ui.screens.search

import com.lanvilix.tensei.data.models.ExploreAnime

internal class AnimeSearchGridContentType(
    private val contentType: (ExploreAnime) -> Any?,
    private val items: List<ExploreAnime>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(this.items[index])
}
