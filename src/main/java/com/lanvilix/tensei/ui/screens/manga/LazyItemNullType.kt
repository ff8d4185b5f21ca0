package com.lanvilix.tensei.ui.screens.manga

/**
 * Gives null for every item, so all items share one content type.
 */
internal object LazyItemNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
