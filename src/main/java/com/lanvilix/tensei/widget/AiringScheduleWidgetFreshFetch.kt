/*
 * Gets a schedule through WidgetScheduleFetcher.quickFetch with the optional token.
 */
package com.lanvilix.tensei.widget

internal suspend fun fetchFreshSchedule(token: String?): WidgetScheduleData {
    return WidgetScheduleFetcher.quickFetch(token)
}
