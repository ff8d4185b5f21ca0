/*
 * Renders the widget through WidgetHost against the rule's server and checks the rows' airing
 * order, a row's time-left line and a cached cover. It also tests AiringScheduleWidget.timeUntil
 * on its own.
 */
package com.lanvilix.tensei

import com.lanvilix.tensei.stubs.romajiTitle
import com.lanvilix.tensei.widget.AiringScheduleWidget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    @get:Rule
    val standIns = StandIns()
    /**
     * Getters, so each test reads the server and application made for it.
     */
    private val server get() = standIns.server
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun widgetShowsTheScheduleByAiringTimeWithCachedCovers() {
        val widget = WidgetHost.show(app)
        val texts = WidgetHost.texts(widget)
        // From now on the stand-in airs 9002 in 2.5 hours, 9006 in 4 days, 9007 in 5 days.
        assertEquals(
            listOf("Kagami Machi Monogatari", "Sango Shou Rhapsody", "Yoru no Yuubinya"),
            texts.filter { text -> server.data.media.any { it.romajiTitle() == text } },
        )
        // A row's next text is its episode line. startsWith leaves the minutes open, as time
        // passes between the server setting the schedule and the rendering.
        assertTrue(texts[texts.indexOf("Kagami Machi Monogatari") + 1].startsWith("Episode 9 · in 2h "))
        // Covers were cached for the rows.
        assertTrue(File(app.cacheDir, "widget_cover_9002.jpg").length() > 100)
    }

    @Test
    fun timeLeftReadsInMinutesHoursAndDays() {
        // The first argument is the airing time and the second the current time, in seconds. 100
        // before 160 reads Aired, and the rest round down: 3599 s is 59m, 7500 s is 2h 5m and
        // 86400 s is 1d 0h.
        assertEquals("Aired", AiringScheduleWidget.timeUntil(100, 160))
        assertEquals("in 59m", AiringScheduleWidget.timeUntil(3599, 0))
        assertEquals("in 2h 5m", AiringScheduleWidget.timeUntil(7500, 0))
        assertEquals("in 1d 0h", AiringScheduleWidget.timeUntil(86400, 0))
    }
}
