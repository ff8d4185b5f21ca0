/*
 * Builds a row key by passing an index and items[index] to the supplied key function.
 */
package com.lanvilix.tensei.ui.screens.airing

internal class TimelineItemKey(
    private val key: (Int, TimelineItem) -> Any,
    private val items: List<TimelineItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
