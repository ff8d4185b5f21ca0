package com.lanvilix.tensei.ui.screens.downloads

@Suppress("NOTHING_TO_INLINE")
internal object DownloadsNullContentType : (Any?) -> Any? {
    /**
     * Ignores its argument and always returns null, so every item has the same content type.
     */
    override fun invoke(item: Any?): Any? = null
}
