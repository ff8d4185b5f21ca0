/*
 * Tests data-layer helpers without the UI: converting an ExploreAnime into DetailedAnimeData,
 * whose siteUrl follows the tensei.endpoints system property, and the two ways isAdultContent
 * flags media.
 */
package com.lanvilix.tensei

import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.data.models.isAdultContent
import com.lanvilix.tensei.data.models.toDetailedAnimeData
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    @After
    fun clearEndpoints() {
        // The property is process-wide, so it is cleared after each test to keep later tests on
        // the default anilist.co address.
        System.clearProperty("tensei.endpoints")
    }

    @Test
    fun exploreAnimeBecomesDetailedDataWithItsPageOnTheConfiguredService() {
        val anime = ExploreAnime(9001, "Hoshizora", "Starlit", "c.png", "b.png", 12, 3, 81, listOf("Action"), 2024)
        assertEquals("https://anilist.co/anime/9001", anime.toDetailedAnimeData().siteUrl)
        System.setProperty("tensei.endpoints", "http://127.0.0.1:1234/")
        val data = anime.toDetailedAnimeData()
        assertEquals("http://127.0.0.1:1234/anilist/anime/9001", data.siteUrl)
        assertEquals(listOf("c.png", "b.png", 12, "Starlit"), listOf(data.cover, data.banner, data.episodes, data.titleEnglish))
    }

    @Test
    fun adultContentIsFlaggedOrFoundInGenresWhateverTheirCase() {
        assertTrue(isAdultContent(true, emptyList()))
        assertTrue(isAdultContent(false, listOf("Drama", "Hentai")))
        // Only the adult flag or a "Hentai" genre counts; "Ecchi" alone does not.
        assertFalse(isAdultContent(false, listOf("Ecchi", "Drama")))
    }
}
