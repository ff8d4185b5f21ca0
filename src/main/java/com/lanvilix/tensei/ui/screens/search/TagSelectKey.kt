/*
 * Maps a list index to that tag's String key by applying the key function to items.
 */
package com.lanvilix.tensei.ui.screens.search

import com.lanvilix.tensei.data.models.MediaTag

internal class TagSelectKey(
    private val key: (MediaTag) -> String,
    private val items: List<MediaTag>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(this.items[index])
}
