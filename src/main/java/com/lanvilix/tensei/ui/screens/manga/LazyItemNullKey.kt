package com.lanvilix.tensei.ui.screens.manga

/**
 * Gives null for every item, for callers that need a key function but have no stable key.
 */
internal object LazyItemNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
