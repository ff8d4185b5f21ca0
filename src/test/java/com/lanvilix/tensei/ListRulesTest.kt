/*
 * Unit-tests three list rules without Android. It checks the score order for offline lists, which
 * whole numbers the progress dialog accepts, and the mapping between the app's list statuses and
 * MyAnimeList's names in both directions.
 */
package com.lanvilix.tensei

import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.dialogs.parseEpisodeInput
import org.junit.Assert.assertEquals
import org.junit.Test

class ListRulesTest {
    @Test
    fun offlineListsPutTheHighestScoreFirst() {
        fun anime(id: Int, score: Int?) = AnimeMedia(id, "", null, "", null, 0, null, null, "", score, emptyList(), "", 0, null, null)
        // Higher scores come first and a missing score sorts last: 90, 40, then null.
        val sorted = listOf(anime(1, null), anime(2, 90), anime(3, 40)).sortedWith(CurrentListScoreComparator())
        assertEquals(listOf(2, 3, 1), sorted.map { it.id })
    }

    @Test
    fun theProgressDialogTakesOnlyAWholeNumber() {
        assertEquals(7, parseEpisodeInput(" 7 "))
        // Empty, non-numeric and negative input all give null; surrounding spaces are trimmed, as
        // " 7 " shows.
        assertEquals(listOf(null, null, null), listOf("", "seven", "-2").map(::parseEpisodeInput))
    }

    @Test
    fun myAnimeListStatusNamesMapBothWays() {
        assertEquals(listOf("watching", "plan_to_watch", "on_hold"), listOf("CURRENT", "PLANNING", "PAUSED").map { MainViewModel.malStatusOf(it) })
        // MAL "watching" with the rewatching flag maps to REPEATING rather than CURRENT.
        assertEquals("REPEATING", MainViewModel.statusFromMal("watching", rewatching = true))
        assertEquals("DROPPED", MainViewModel.statusFromMal("dropped", rewatching = false))
    }
}
