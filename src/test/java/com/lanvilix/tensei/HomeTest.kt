package com.lanvilix.tensei

import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.dialogs.parseEpisodeInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @get:Rule
    val standIns = StandIns()
    private val server get() = standIns.server

    /** Starts the app as the sign-in page at [path] of the stand-ins redirects a browser into it (null: signed out). */
    private fun launch(path: String? = null): ActivityController<MainActivity> {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        if (path != null) {
            val connection = URL(server.baseUrl + path).openConnection() as HttpURLConnection
            // Redirects are not followed so the Location header, the app's sign-in address, can be
            // read from the first response.
            connection.instanceFollowRedirects = false
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(connection.getHeaderField("Location"))
        }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    /**
     * Looks up the activity's MainViewModel, the same instance its screens use.
     */
    private val ActivityController<MainActivity>.viewModel
        get() = ViewModelProvider(get())[MainViewModel::class.java]

    @Test
    fun homeShowsTheAniListAccountsListsByStatus() {
        launch("/anilist/api/v2/oauth/authorize?client_id=x&response_type=token&login=Mirei")
        Screen.waitFor { "Kagami Machi Monogatari" in Screen.texts() }
        assertTrue(Screen.texts().containsAll(listOf("Continue Watching", "Episode 9", "Watching", "8 / 24")))
        // Scrolling to "Dropped" fails the test if that list section never appears.
        Screen.scrollTo("Dropped")
    }

    @Test
    fun homeShowsTheMyAnimeListUsersList() {
        val controller = launch("/mal/v1/oauth2/authorize?response_type=code&client_id=x&login=Dorian")
        Screen.scrollTo("Paused")
        // `single()` also checks that Dorian has exactly one paused anime, at progress 11 with MAL
        // id 49004.
        val paused = controller.viewModel.animeLists.value["PAUSED"]!!.single()
        assertEquals(listOf(11, 49004), listOf(paused.progress, paused.malId))
    }

    @Test
    fun aStatusListOpensFromHomeAndItsStatusChangeReachesTheAccount() {
        launch("/anilist/api/v2/oauth/authorize?client_id=x&response_type=token&login=Mirei")
        Screen.tap("Watching")
        Screen.waitFor { "Back" in Screen.texts() && "Tsuki Usagi Kissa" in Screen.texts() }
        // The status list replaces Home, so Home's "Continue Watching" row is gone.
        assertTrue("Continue Watching" !in Screen.texts())
        Screen.tap("Status")
        Screen.tap("Completed")
        // The change is checked on the server's entries for account 5101, where media 9002 must
        // become COMPLETED.
        Screen.waitFor { server.data.entries(5101).first { it.mediaId == 9002 }.status == "COMPLETED" }
        Screen.waitFor { "Kagami Machi Monogatari" !in Screen.texts() }
    }

    @Test
    fun signedOutALocalStatusShowsOnHome() {
        val controller = launch()
        Screen.idle()
        // The title passed here is "x", yet Home is expected to show "Hoshizora no Kaitouran" for
        // id 9001.
        controller.viewModel.addExploreAnimeToList(ExploreAnime(9001, "x", null, "", null, 12, null, 78, emptyList(), 2022), "PLANNING")
        Screen.waitFor { "Hoshizora no Kaitouran" in Screen.texts() && "Planning" in Screen.texts() }
        assertEquals("PLANNING", controller.viewModel.localAnimeStatus.value[9001]!!.status)
    }
}
