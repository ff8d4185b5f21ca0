/*
 * Signs in the way a user would: it requests the server's authorize page without following
 * redirects, then starts MainActivity with the Location header as a VIEW intent, and opens the
 * Profile tab. Tests read the counts, favourites and history of the AniList user Mirei (id 5101),
 * of Kestrel, who has no history, and of a MyAnimeList user. Changes are checked against the
 * server's stored data, and one test stops the server to show that favourites stay available.
 */
package com.lanvilix.tensei

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL

/** The Profile tab over the stand-ins, for an AniList and a MyAnimeList sign-in. */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {
    @get:Rule
    val standIns = StandIns()

    /** Signs in through the stand-in's sign-in page at [path]. */
    private fun signIn(path: String): MainActivity {
        val connection = URL(standIns.server.baseUrl + path).openConnection() as HttpURLConnection
        // Without this, the connection would follow the redirect and the callback URL would be
        // lost.
        connection.instanceFollowRedirects = false
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .setAction(Intent.ACTION_VIEW).setData(Uri.parse(connection.getHeaderField("Location")))
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    /** Signs in through the stand-in's sign-in page at [path] and opens the Profile tab. */
    private fun openProfile(path: String) {
        signIn(path)
        Screen.click("Profile")
    }

    /**
     * The login parameter chooses which user the server signs in.
     */
    private fun aniList(user: String) = openProfile("/anilist/api/v2/oauth/authorize?client_id=x&response_type=token&login=$user")

    @Test
    fun aniListProfileShowsTheCountsStatisticsFavouritesAndHistory() {
        aniList("Mirei")
        // A count is the text right after its label; if the label is missing, indexOf returns -1
        // and the first text on screen is read.
        fun count(label: String) = Screen.texts().let { it[it.indexOf(label) + 1] }
        Screen.waitFor { "Mirei" in Screen.texts() && count("Watching") == "2" }
        assertEquals("1", count("Dropped"))
        // Rows below the screen are not composed until they are scrolled to.
        Screen.scrollTo("Episodes watched")
        assertEquals("52", count("Episodes watched"))
        Screen.click("Favorites")
        Screen.waitFor { "Manga" in Screen.texts() }
        // Each row shows its title twice: as its cover's description and as its text.
        val favourites = Screen.texts().filter { it in listOf("Anime", "Manga", "Tetsu no Hanazono", "Hoshizora no Kaitouran") }
        assertEquals(
            listOf("Anime", "Tetsu no Hanazono", "Hoshizora no Kaitouran", "Manga", "Hoshizora no Kaitouran"),
            favourites.filterIndexed { i, title -> i == 0 || favourites[i - 1] != title },
        )
        Screen.scrollTo("Yoru no Tegami")
        Screen.click("History")
        Screen.waitFor { "watched episode 8" in Screen.texts() }
        Screen.scrollTo("read chapter 2")
        // Tapping a manga in the history opens its detail; the empty chapter message shows that it
        // opened.
        Screen.click("Yoru no Tegami")
        Screen.waitFor { "No chapters found" in Screen.texts() }
    }

    @Test
    fun myAnimeListProfileShowsJikanFavouritesAndHistory() {
        openProfile("/mal/v1/oauth2/authorize?response_type=code&client_id=x&login=Dorian")
        Screen.click("Favorites")
        Screen.waitFor { "Kaze Yomi no Shounen" in Screen.texts() }
        Screen.click("History")
        Screen.waitFor { "Sango Shou Rhapsody" in Screen.texts() }
        val history = Screen.texts()
        // The status line is the text after the title's last occurrence on screen.
        assertEquals("Watching Episode 2", history[history.lastIndexOf("Sango Shou Rhapsody") + 1])
        assertEquals("Paused Episode 11", history[history.lastIndexOf("Tetsu no Hanazono") + 1])
        // A history anime (its MyAnimeList id, looked up on AniList) opens its details.
        Screen.click("Sango Shou Rhapsody")
        Screen.waitFor { "Watch Now" in Screen.texts() }
    }

    @Test
    fun theStartLoadsTheAniListFavouritesAndKeepsThemForAStartWithoutTheServer() {
        val activity = signIn("/anilist/api/v2/oauth/authorize?client_id=x&response_type=token&login=Mirei")
        val model = ViewModelProvider(activity)[MainViewModel::class.java]
        Screen.waitFor { model.favoriteAnime.value.isNotEmpty() }
        // From here on, favourites can come only from what was stored while the server was
        // running.
        standIns.server.stop()
        // A fresh view model, not the activity's, so nothing held in memory carries over.
        val offline = MainViewModel().apply { init(activity, true) }
        runBlocking { loadInitialData(offline, true) }
        assertEquals(model.favoriteAnime.value, offline.favoriteAnime.value)
    }

    @Test
    fun aFavouriteIsRemovedOnlyOnceConfirmed() {
        aniList("Mirei")
        Screen.click("Favorites")
        Screen.waitFor { "Tetsu no Hanazono" in Screen.texts() }
        // Index 0 is the first remove button; the server keeps the favourites in the order 9004,
        // 9001, 30001, 30003.
        Screen.clickDescribed("Remove from favorites", 0)
        Screen.click("Cancel")
        // Cancel leaves all four on the server.
        assertEquals(listOf(9004, 9001, 30001, 30003), standIns.server.data.favourites(5101))
        Screen.clickDescribed("Remove from favorites", 0)
        Screen.click("Remove")
        Screen.waitFor { "Tetsu no Hanazono" !in Screen.texts() }
        // Only 9004 is gone once the removal is confirmed.
        assertEquals(listOf(9001, 30001, 30003), standIns.server.data.favourites(5101))
    }

    @Test
    fun anEmptyHistorySaysSo() {
        aniList("Kestrel")
        Screen.waitFor { "Kestrel" in Screen.texts() }
        Screen.click("History")
        Screen.waitFor { "No history yet" in Screen.texts() }
        // No "watched" history line appears alongside the empty message.
        assertTrue(Screen.texts().none { it.startsWith("watched") })
    }
}
