package com.lanvilix.tensei

import com.lanvilix.tensei.widget.AiringScheduleWidget
import com.lanvilix.tensei.widget.cacheFreshCovers
import com.lanvilix.tensei.widget.fetchFreshSchedule
import com.lanvilix.tensei.widget.loadCachedCovers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule
    val standIns = StandIns()
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun widgetFetchesTheWeekAndCachesItsCovers() = runBlocking {
        val fresh = fetchFreshSchedule(null)
        // From now on the stand-in airs 9002 in 2.5 hours, 9006 in 4 days, 9007 in 5 days.
        assertEquals(listOf(9002, 9006, 9007), fresh.entries.map { it.id })
        assertEquals(9, fresh.entries.first().episode)
        cacheFreshCovers(app, fresh)
        assertEquals(setOf(9002, 9006, 9007), loadCachedCovers(fresh, app).filterValues { it != null && it.width == 60 }.keys)
    }

    @Test
    fun timeLeftReadsInMinutesHoursAndDays() {
        assertEquals("Aired", AiringScheduleWidget.timeUntil(100, 160))
        assertEquals("in 59m", AiringScheduleWidget.timeUntil(3599, 0))
        assertEquals("in 2h 5m", AiringScheduleWidget.timeUntil(7500, 0))
        assertEquals("in 1d 0h", AiringScheduleWidget.timeUntil(86400, 0))
    }
}
