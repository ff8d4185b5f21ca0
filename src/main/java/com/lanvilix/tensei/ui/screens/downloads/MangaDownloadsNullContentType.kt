package com.lanvilix.tensei.ui.screens.downloads

/**
 * Content type function that returns null for every item, whatever is passed in.
 */
object MangaDownloadsNullContentType : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
