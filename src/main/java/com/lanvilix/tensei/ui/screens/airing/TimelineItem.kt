/*
 * The row kinds in the airing timeline: a day header, an anime entry with a past flag, and a
 * current-time marker.
 */
package com.lanvilix.tensei.ui.screens.airing

import com.lanvilix.tensei.data.models.AiringScheduleAnime

internal sealed class TimelineItem {
    data class DayHeader(val dayIndex: Int, val dayName: String) : TimelineItem()
    data class Anime(val data: AiringScheduleAnime, val isPast: Boolean) : TimelineItem()
    data class NowIndicator(val timeString: String) : TimelineItem()
}
