package com.lanvilix.tensei.ui.screens.airing

internal class TimelineItemContentType(private val items: List<TimelineItem>) : (Int) -> Any? {
    /**
     * An out-of-range index still throws, although the result is always null.
     */
    override fun invoke(index: Int): Any? {
        // No content type is assigned to any item
        items[index]
        return null
    }
}
