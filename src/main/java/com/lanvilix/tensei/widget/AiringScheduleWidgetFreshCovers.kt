/*
 * Saves covers for every entry of a newly fetched schedule.
 */
package com.lanvilix.tensei.widget

import android.content.Context

internal suspend fun cacheFreshCovers(context: Context, fresh: WidgetScheduleData) {
    cacheCovers(context, fresh.entries)
}
