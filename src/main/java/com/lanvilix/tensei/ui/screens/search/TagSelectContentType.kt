/*
 * Turns a per-tag content-type function into the index-based lookup a lazy list calls, reading
 * from items.
 */
package com.lanvilix.tensei.ui.screens.search

import com.lanvilix.tensei.data.models.MediaTag

internal class TagSelectContentType(
    private val contentType: (MediaTag) -> Any?,
    private val items: List<MediaTag>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(this.items[index])
}
