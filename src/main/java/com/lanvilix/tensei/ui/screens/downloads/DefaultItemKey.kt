package com.lanvilix.tensei.ui.screens.downloads

@Suppress("NOTHING_TO_INLINE")
internal object DefaultItemKey : (Any?) -> Any? {
    /**
     * Ignores its argument and always returns null, so no item gets a key.
     */
    override fun invoke(index: Any?): Any? = null
}
