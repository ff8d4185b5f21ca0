package com.lanvilix.tensei.ui.screens.downloads

/**
 * Mapper of [contentType].
 */
@Suppress("NOTHING_TO_INLINE")
internal class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items; null content types pass
     * through.
     */
    override operator fun invoke(index: Int): Any? = contentType(items[index])
}
