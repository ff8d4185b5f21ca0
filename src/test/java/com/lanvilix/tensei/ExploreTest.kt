package com.lanvilix.tensei

import androidx.lifecycle.ViewModelProvider
import com.lanvilix.tensei.stubs.romajiTitle
import com.lanvilix.tensei.ui.screens.explore.CategorySort
import com.lanvilix.tensei.ui.screens.explore.filterAndSortCategory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ExploreTest {
    @get:Rule
    val standIns = StandIns()
    private val server get() = standIns.server

    @Test
    fun exploreShowsTheRowsAndTheirSeeAllListFilters() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
        Screen.waitFor { "Explore" in Screen.texts() }
        Screen.click("Explore")
        Screen.waitFor { "Upcoming" in Screen.texts() }
        val texts = Screen.texts()
        val rows = listOf("Trending Now", "Popular", "This Season", "Upcoming")
        assertEquals(rows, texts.filter { it in rows })
        // The carousel and the first row open on the most trending anime; one anime is still to come.
        assertTrue("Kagami Machi Monogatari" in texts.subList(0, texts.indexOf("Trending Now")))
        assertEquals("Kagami Machi Monogatari", titles(texts.dropWhile { it != "Trending Now" }).first())
        assertEquals(listOf("Yoru no Yuubinya"), titles(texts.dropWhile { it != "Upcoming" }))

        // Signed out, a card adds its anime to the device's planning list and removes it again.
        Screen.clickDescribed("Add to planning", 0)
        // Signed out, the status lands in the view model's local map keyed by media id, 9002 here.
        assertEquals("PLANNING", viewModel.localAnimeStatus.value[9002]?.status)
        Screen.clickDescribed("Remove", 0)
        assertFalse(9002 in viewModel.localAnimeStatus.value)

        Screen.click("See All")
        Screen.waitFor { "Search in this list..." in Screen.texts() }
        // Typing "no" keeps every title containing that text, such as "Monogatari" and "Yoru no
        // Yuubinya".
        Screen.type("Search in this list...", "no")
        val found = listOf("Kagami Machi Monogatari", "Yoru no Yuubinya", "Kaze Yomi no Shounen", "Tetsu no Hanazono", "Hoshizora no Kaitouran")
        assertEquals(found, titles(Screen.textsInReadingOrder()))
    }

    @Test
    fun mangaExploreShowsItsRowsAndReadOpensTheManga() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
        Screen.waitFor { "Explore" in Screen.texts() }
        Screen.click("Explore")
        Screen.click("Manga")
        Screen.waitFor { "Trending Manga" in Screen.texts() }
        assertTrue("Kumo no Ue no Toshokan" in Screen.texts().dropWhile { it != "Trending Manga" })
        // A row's "See All" lists its manga in a grid that the list's search filters.
        Screen.click("See All")
        Screen.waitFor { "Search in this list..." in Screen.texts() }
        Screen.type("Search in this list...", "yoru")
        val manga = listOf("Hoshizora no Kaitouran", "Kumo no Ue no Toshokan", "Yoru no Tegami")
        // `distinct()` is needed because a card's cover and its caption give the same title twice.
        assertEquals(listOf("Yoru no Tegami"), Screen.texts().filter { it in manga }.distinct())
        Screen.clickDescribed("Back", 0)
        // Reading needs a default manga extension: without one the prompt shows.
        Screen.clickDescribed("Read", 0)
        Screen.click("Close")
        viewModel.putStringSetting(MainViewModel.DEFAULT_MANGA_EXTENSION_KEY, "eu.kanade.tachiyomi.extension.standin")
        // Several idle passes give the new setting time to reach the screen before Read is tapped
        // again.
        repeat(5) { Screen.idle() }
        Screen.clickDescribed("Read", 0)
        // Reading opens the manga only once chapters are loaded and its detail page, which shows
        // "Genres", is up.
        Screen.waitFor { viewModel.mangaChapters.value != null && "Genres" in Screen.texts() }
    }

    /** The anime titles among [texts], each card's once (its cover describes it by the same title). */
    private fun titles(texts: List<String>) = texts.filter { text -> server.data.media.any { it.romajiTitle() == text } }.distinct()

    @Test
    fun categorySortOptionsAndAnEmptySearch() {
        // Three items cover each sort key and the null cases. Here b has a lowercase title, no
        // English title and no score, while c has no year.
        val a = com.lanvilix.tensei.data.models.ExploreAnime(1, "Beta", "Zeta", "", null, null, null, 70, emptyList(), 2020)
        val b = a.copy(id = 2, title = "alpha", titleEnglish = null, averageScore = null, year = 2024)
        val c = a.copy(id = 3, title = "Gamma", titleEnglish = "Delta", averageScore = 90, year = null)
        val list = listOf(a, b, c)
        // A blank query with DEFAULT keeps the input order unchanged.
        assertEquals(list, filterAndSortCategory(list, "", CategorySort.DEFAULT))
        // Title sort ignores case: "alpha" comes before "Beta" and "Gamma".
        assertEquals(listOf(b, a, c), filterAndSortCategory(list, "", CategorySort.TITLE))
        // A query of spaces counts as empty. Scores sort high to low, with the null score last:
        // 90, 70, null.
        assertEquals(listOf(c, a, b), filterAndSortCategory(list, " ", CategorySort.SCORE))
        // Years sort newest first, with the null year last: 2024, 2020, null.
        assertEquals(listOf(b, a, c), filterAndSortCategory(list, "", CategorySort.YEAR))
        // The query is trimmed and also matched against the English title, so "delta " finds only
        // c.
        assertEquals(listOf(c), filterAndSortCategory(list, "delta ", CategorySort.DEFAULT))
        assertTrue(filterAndSortCategory(list, "omega", CategorySort.TITLE).isEmpty())
        // Matching ignores case, so "ALPHA" finds "alpha".
        assertFalse(filterAndSortCategory(list, "ALPHA", CategorySort.TITLE).isEmpty())
    }
}
