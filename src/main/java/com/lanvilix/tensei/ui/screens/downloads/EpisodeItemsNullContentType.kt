package com.lanvilix.tensei.ui.screens.downloads

/**
 * Default content type lambda that maps every item to null.
 */
object EpisodeItemsNullContentType : ((Any?) -> Any?) {
    override fun invoke(p1: Any?): Any? = null
}
