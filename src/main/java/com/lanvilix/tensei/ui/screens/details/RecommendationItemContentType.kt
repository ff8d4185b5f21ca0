package com.lanvilix.tensei.ui.screens.details

/**
 * Always returns null. Its only effect is to throw IndexOutOfBoundsException when index is outside
 * items.
 */
class RecommendationItemContentType(private val items: List<Any?>) :
    (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index] // index is implicitly used here for the range check
        return null
    }
}
