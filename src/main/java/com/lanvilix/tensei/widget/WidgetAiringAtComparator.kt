/*
 * Orders widget entries earliest airing first; equal times compare as zero, so a stable sort keeps
 * their order.
 */
package com.lanvilix.tensei.widget

import kotlin.comparisons.compareValues

internal class WidgetAiringAtComparator : Comparator<WidgetAiringEntry> {
    /**
     * Orders by airingAt ascending.
     */
    override fun compare(a: WidgetAiringEntry, b: WidgetAiringEntry): Int = compareValues(a.airingAt, b.airingAt)
}
