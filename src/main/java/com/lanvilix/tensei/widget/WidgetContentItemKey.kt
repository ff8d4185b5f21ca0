package com.lanvilix.tensei.widget

import androidx.glance.appwidget.lazy.LazyListScope

internal class WidgetContentItemKey(private val items: List<WidgetAiringEntry>) : (Int) -> Long {
    // Default item id: UnspecifiedItemId means no stable id is set for the item
    override fun invoke(it: Int): Long {
        // Reading the item makes an out-of-range position throw before the default id is returned.
        items[it]
        return LazyListScope.UnspecifiedItemId
    }
}
