package com.lanvilix.tensei.extensions

/**
 * Content type function for LazyColumn items.
 *
 * @param items List of items to generate content types for.
 * @param contentType Function to extract content type from each item.
 */
class LazyItemContentType(private val contentType: Function1<Any?, Any?>, private val items: List<Any?>) : Function1<Int, Any?> {
    /**
     * Maps a list index to its item's content type. The index must be in range.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
