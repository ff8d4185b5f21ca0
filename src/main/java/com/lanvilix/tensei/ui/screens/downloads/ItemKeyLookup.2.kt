package com.lanvilix.tensei.ui.screens.downloads

/**
 * Mapper of [key].
 */
@Suppress("NOTHING_TO_INLINE")
internal class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index falls outside items; key must return non-null.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
