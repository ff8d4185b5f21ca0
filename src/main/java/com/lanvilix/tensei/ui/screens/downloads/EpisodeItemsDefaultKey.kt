package com.lanvilix.tensei.ui.screens.downloads

/**
 * Default key lambda that maps every item to null.
 */
object EpisodeItemsDefaultKey : ((Any?) -> Any?) {
    override fun invoke(p1: Any?): Any? = null
}
