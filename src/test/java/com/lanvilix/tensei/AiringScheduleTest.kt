/*
 * Checks the Schedule screen end to end and the timeline helpers behind it. The first test drives
 * MainActivity against the StandIns server. It checks that today's header and the "Today" label
 * come first, that an anime airing later in the week appears only after switching to All Upcoming,
 * and that the three titles show in airing order. The second test calls AiringAtComparator and
 * buildTimeline directly with fixed airingAt values and a current time of 200.
 */
package com.lanvilix.tensei

import com.lanvilix.tensei.data.models.AiringScheduleAnime
import com.lanvilix.tensei.ui.screens.airing.TimelineItem
import com.lanvilix.tensei.ui.screens.airing.buildTimeline
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class AiringScheduleTest {
    @get:Rule
    val standIns = StandIns()
    private val server get() = standIns.server

    @Test
    fun scheduleShowsTodaysAnimeUnderToday() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen.waitFor { "Schedule" in Screen.texts() }
        Screen.click("Schedule")
        // The stand-in airs anime 9002 today (its id is a multiple of 7), 9006 and 9007 later in the week.
        Screen.waitFor { "Kagami Machi Monogatari" in Screen.texts() }
        // Formatted in the default locale so it matches the weekday name the screen prints as the
        // day header.
        val today = SimpleDateFormat("EEEE", Locale.getDefault()).format(Date())
        // Drops every text above today's header, so the checks below look at today's section
        // onward.
        val timeline = Screen.texts().dropWhile { it != today }
        assertEquals(listOf(today, "Today"), timeline.take(2))
        // The text directly after a title is its episode line.
        assertEquals("Episode 9", timeline[timeline.indexOf("Kagami Machi Monogatari") + 1])
        assertFalse("Yoru no Yuubinya" in timeline)
        Screen.click("All Upcoming")
        Screen.waitFor { "Yoru no Yuubinya" in Screen.texts() }
        val all = Screen.texts()
        assertEquals(listOf("Kagami Machi Monogatari", "Sango Shou Rhapsody", "Yoru no Yuubinya"), all.filter { it.endsWith("Monogatari") || it.endsWith("Rhapsody") || it.endsWith("Yuubinya") })
    }

    @Test
    fun theTimelineSortsByAiringTimeAndPlacesTheNowIndicator() {
        val early = AiringScheduleAnime(1, "Early", airingAt = 100, episode = 1)
        val late = AiringScheduleAnime(2, "Late", airingAt = 300, episode = 2)
        val unknown = early.copy(id = 3, title = "Other day", airingAt = 50)
        assertEquals(listOf(unknown, early, late), listOf(late, early, unknown).sortedWith(AiringAtComparator()))
        // Day 4 is today and now is 200, so early (100) has aired and late (300) has not. The
        // indicator falls between them, and the Anime flag is true for items before 200, including
        // unknown (50) on day 5, which gets no indicator because it is not today.
        val timeline = buildTimeline(listOf(4 to "Wednesday", 5 to "Thursday"), mapOf(4 to listOf(early, late), 5 to listOf(unknown)), 4, 200, "now")
        assertEquals(
            listOf(
                TimelineItem.DayHeader(4, "Wednesday"), TimelineItem.Anime(early, true), TimelineItem.NowIndicator("now"),
                TimelineItem.Anime(late, false), TimelineItem.DayHeader(5, "Thursday"), TimelineItem.Anime(unknown, true),
            ),
            timeline,
        )
        // With nothing aired yet the indicator leads the day; a day with no episodes has its header alone.
        assertEquals(TimelineItem.NowIndicator("now"), buildTimeline(listOf(4 to "Wednesday"), mapOf(4 to listOf(early)), 4, 10, "now")[1])
        assertEquals(listOf(TimelineItem.DayHeader(6, "Friday")), buildTimeline(listOf(6 to "Friday"), emptyMap(), 4, 10, "now"))
    }
}
