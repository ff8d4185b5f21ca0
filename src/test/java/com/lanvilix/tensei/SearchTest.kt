/*
 * Opens MainActivity, taps the Search tab and waits for the top-100 list and the tags to load, so
 * each test starts from the browse state. search types into the field and waits until searching
 * has stopped and the Popular heading is gone, which means results have replaced the browse lists.
 * Tests check the result ids held in the view model and follow results into details, the extension
 * prompts and the tag filters.
 */
package com.lanvilix.tensei

import androidx.lifecycle.ViewModelProvider
import com.lanvilix.tensei.extensions.extensionsViewModel
import com.lanvilix.tensei.stubs.extension.StandInAnimeSource
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SearchTest {
    @get:Rule
    val standIns = StandIns()
    private lateinit var model: MainViewModel
    private lateinit var activity: MainActivity

    @Before
    fun openSearch() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        model = ViewModelProvider(activity)[MainViewModel::class.java]
        Screen.idle()
        Screen.click("Search")
        Screen.waitFor { model.cachedSearchTop100.value.isNotEmpty() && model.allTags.value.isNotEmpty() }
    }

    private fun search(text: String) {
        Screen.type("Search anime and manga", text)
        // Popular belongs only to the browse lists, so its absence shows the results are on
        // screen.
        Screen.waitFor { !model.isSearching.value && "Popular" !in Screen.texts() }
    }

    /**
     * Result ids in the order the model holds them.
     */
    private fun animeFound() = model.animeSearchResults.value.map { it.id }

    @Test
    fun aTitleFindsItsAnimeAndMangaAndAResultOpensItsDetailsToAddToTheList() {
        search("hoshizora")
        assertEquals(listOf(9001), animeFound())
        assertEquals(listOf(30001), model.mangaSearchResults.value.map { it.id })
        Screen.click("Hoshizora no Kaitouran")
        Screen.waitFor { "Studio Hoshikuzu" in Screen.texts() }
        Screen.click("Add to List")
        Screen.click("Planning")
        // The status is read from the model's local map.
        Screen.waitFor { model.localAnimeStatus.value[9001]?.status == "PLANNING" }
    }

    @Test
    fun watchNowWithNoDefaultExtensionLeadsToExtensionsOrOnceOneIsInstalledToStreamSettings() {
        search("hoshizora")
        Screen.click("Hoshizora no Kaitouran")
        Screen.waitFor { "Watch Now" in Screen.texts() }
        Screen.click("Watch Now")
        Screen.click("Go to Settings")
        // The dialog offers Extensions while no extension is installed; Close dismisses it.
        assertTrue("Go to Extensions" in Screen.texts())
        Screen.click("Close")
        assertTrue("Go to Extensions" !in Screen.texts())

        // Installed but not as the default, then rescanned so the app sees it, which makes the
        // dialog offer Stream Settings instead.
        StandInAnimeSource.install(activity, asDefault = false)
        extensionsViewModel(activity).scanInstalled()
        Screen.click("Watch Now")
        Screen.click("Go to Settings")
        Screen.click("Go to Stream Settings")
        Screen.waitFor { "Stream method" in Screen.texts() }
    }

    @Test
    fun eachTagNarrowsTheResults() {
        Screen.click("Tags")
        Screen.waitFor { "Magic" in Screen.texts() }
        Screen.click("Magic")
        // Each tag adds a condition: Magic alone finds three anime and one manga.
        Screen.waitFor { !model.isSearching.value && animeFound() == listOf(9005, 9002, 9007) }
        assertEquals(listOf(30002), model.mangaSearchResults.value.map { it.id })
        Screen.click("Coming of Age")
        // Adding Coming of Age leaves only 9005, and no manga has both tags.
        Screen.waitFor { !model.isSearching.value && animeFound() == listOf(9005) }
        assertTrue(model.mangaSearchResults.value.isEmpty())
    }

    @Test
    fun anEmptyQueryBrowsesTheLists() {
        // The empty query's lists are already loaded by setup, before any search.
        assertEquals(listOf(9005, 9004, 9002), model.cachedSearchPopular.value.take(3).map { it.id })
        assertEquals(listOf(9007), model.cachedSearchUpcoming.value.map { it.id })
        assertEquals(9005, model.cachedSearchTop100.value.first().id)
        search("kagami")
        Screen.click("Clear search")
        // Clearing the query brings back the browse lists and empties the anime results.
        Screen.waitFor { "Popular" in Screen.texts() && animeFound().isEmpty() }
    }

    @Test
    fun noMatchShowsTheEmptyState() {
        search("no such title")
        // search has already waited for searching to stop, so the empty state can be checked at
        // once.
        assertTrue("No results found" in Screen.texts())
    }
}
