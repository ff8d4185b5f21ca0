package com.lanvilix.tensei.ui.screens.downloads

/**
 * Key function that returns null for every item, whatever is passed in.
 */
object NullItemKey : Function1<Any?, Nothing?> {
    override operator fun invoke(item: Any?): Nothing? {
        return null
    }
}
