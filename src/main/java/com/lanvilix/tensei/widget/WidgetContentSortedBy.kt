package com.lanvilix.tensei.widget

import kotlin.comparisons.compareValues

internal class WidgetContentSortedBy<T> : Comparator<T> {
    /**
     * Orders by airingAt ascending; an element that is not a WidgetAiringEntry throws
     * ClassCastException.
     */
    override fun compare(a: T, b: T): Int = compareValues((a as WidgetAiringEntry).airingAt, (b as WidgetAiringEntry).airingAt)
}
