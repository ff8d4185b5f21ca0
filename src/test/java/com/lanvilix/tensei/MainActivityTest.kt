package com.lanvilix.tensei

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModelProvider
import coil.Coil
import com.lanvilix.tensei.api.myanimelist.LoginProvider
import com.lanvilix.tensei.data.models.LocalAnimeEntry
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import uy.kohesive.injekt.Injekt
import uy.kohesive.injekt.api.get
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val standIns = StandIns()
    private val server get() = standIns.server
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The token and local statuses live in these preferences, so tests can seed or inspect them.
     */
    private val prefs get() = app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A null URI gives a plain launch intent; otherwise the URI is delivered as ACTION_VIEW data,
     * the way a browser redirect arrives.
     */
    private fun intent(uri: String?) = Intent(app, MainActivity::class.java).apply {
        if (uri != null) {
            action = Intent.ACTION_VIEW
            data = Uri.parse(uri)
        }
    }

    private fun launch(uri: String? = null): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent(uri)).setup()

    private val ActivityController<MainActivity>.viewModel
        get() = ViewModelProvider(get())[MainViewModel::class.java]

    /** The address the stand-in's sign-in page redirects a browser to. */
    private fun signInRedirect(path: String): String {
        val connection = URL(server.baseUrl + path).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        // The redirect target is the Location header; the connection is closed once it is read.
        return connection.getHeaderField("Location").also { connection.disconnect() }
    }

    private fun aniListRedirect(user: String) =
        signInRedirect("/anilist/api/v2/oauth/authorize?client_id=x&response_type=token&login=$user")

    @Test
    fun startsOnTheMainScreenWithItsTabs() {
        launch()
        // All bottom-navigation tab labels must appear.
        Screen.waitFor { Screen.texts().containsAll(MainNavTab.entries.map { it.label }) }
        assertTrue(Injekt.get<Json>().configuration.ignoreUnknownKeys)
        assertTrue((app as TenseiApplication).torrentEngine.toString().isNotEmpty())
        // Coil's disk cache is expected in a directory named image_cache.
        assertEquals("image_cache", Coil.imageLoader(app).diskCache!!.directory.toFile().name)
    }

    @Test
    fun aniListRedirectSignsIn() {
        val controller = launch(aniListRedirect("Mirei"))
        Screen.waitFor { controller.viewModel.userName.value == "Mirei" }
        assertEquals("al-token-mirei-7f3a", prefs.getString(MainActivity.TOKEN_KEY, null))
        Screen.click("Profile")
        assertTrue("Mirei" in Screen.texts())
    }

    @Test
    fun myAnimeListCodeSignsIn() {
        val controller = launch(signInRedirect("/mal/v1/oauth2/authorize?response_type=code&client_id=x&login=Dorian"))
        Screen.waitFor { controller.viewModel.userName.value == "Dorian" }
        assertEquals(LoginProvider.MAL, controller.viewModel.loginProvider.value)
    }

    @Test
    fun toastFlowIsShown() {
        val controller = launch()
        Screen.idle()
        // Emitting on the view model's toast flow must show an Android toast.
        controller.viewModel._toastMessage.tryEmit("Saved")
        Screen.waitFor { ShadowToast.getTextOfLatestToast() == "Saved" }
    }

    /** Dorian's account has 9004 PAUSED at 11 and two other anime; the device tracked 9004 and 9001. */
    private fun signInWithLocalEntries(choice: String): ActivityController<MainActivity> {
        // 9004 is tracked here as CURRENT at 5, conflicting with the account's PAUSED at 11; 9001
        // is not on the account.
        val local = mapOf(9004 to LocalAnimeEntry(9004, "CURRENT", 5, 25), 9001 to LocalAnimeEntry(9001, "PLANNING", 0, 12))
        prefs.edit().putString("local_anime_status", Injekt.get<Json>().encodeToString(local)).apply()
        val controller = launch()
        Screen.idle()
        assertFalse("Sync local list" in Screen.texts())
        // The redirect arrives while the activity runs, and because local entries exist the sync
        // prompt appears.
        controller.newIntent(intent(aniListRedirect("Dorian")))
        Screen.waitFor { "Sync local list" in Screen.texts() }
        Screen.click(choice)
        // Each choice clears the local map and closes the prompt.
        Screen.waitFor { controller.viewModel.localAnimeStatus.value.isEmpty() && "Sync local list" !in Screen.texts() }
        return controller
    }

    /**
     * The server's entries for account 5102, keyed by media id to (status, progress).
     */
    private fun account() = server.data.entries(5102).associate { it.mediaId to (it.status to it.progress) }

    @Test
    fun syncAddsOnlyNewEntries() {
        signInWithLocalEntries("Add only new")
        Screen.waitFor { 9001 in account() }
        // With "Add only new", the existing 9004 keeps the account's values while 9001 is added,
        // giving 3 + 1 = 4 entries.
        assertEquals("PAUSED" to 11, account()[9004])
        assertEquals("PLANNING" to 0, account()[9001])
        assertEquals(4, account().size)
    }

    @Test
    fun syncOverwritesTheAccount() {
        signInWithLocalEntries("Overwrite account")
        // Overwrite lets local values win, so 9004 becomes CURRENT at 5.
        assertEquals("CURRENT" to 5, account()[9004])
        assertEquals("PLANNING" to 0, account()[9001])
    }

    @Test
    fun syncDiscardsLocalEntries() {
        signInWithLocalEntries("Discard local")
        // Discarding leaves the account at its 3 entries; the stored local list is gone or an
        // empty JSON object.
        assertEquals(3, account().size)
        assertNull(prefs.getString("local_anime_status", null)?.takeIf { it != "{}" })
    }

    @Test
    fun aRedirectIsHandledOnce() {
        val controller = launch(aniListRedirect("Mirei"))
        Screen.waitFor { controller.viewModel.userName.value == "Mirei" }
        prefs.edit().remove(MainActivity.TOKEN_KEY).apply()
        // Resuming with the same redirect intent must not sign in again, so the removed token
        // stays absent.
        controller.pause().resume()
        Screen.idle()
        assertNull(prefs.getString(MainActivity.TOKEN_KEY, null))
    }

    @Test
    fun malformedRedirectsAreIgnored() {
        // A redirect with an empty token and one to another host are both rejected, so no token is
        // stored and no login provider is set.
        val controller = launch("animescraper://success#access_token=")
        controller.newIntent(intent("animescraper://elsewhere#access_token=al-token-mirei-7f3a"))
        Screen.idle()
        assertNull(prefs.getString(MainActivity.TOKEN_KEY, null))
        assertEquals(LoginProvider.NONE, controller.viewModel.loginProvider.value)
    }

    @Test
    fun afterLogoutTheNextRedirectSignsInAgain() {
        val controller = launch(aniListRedirect("Mirei"))
        Screen.waitFor { controller.viewModel.userName.value == "Mirei" }
        controller.viewModel.logout()
        Screen.idle()
        // Resumed with the used redirect still its intent, the app stays signed out.
        controller.pause().resume()
        Screen.idle()
        assertNull(prefs.getString(MainActivity.TOKEN_KEY, null))
        // A fresh redirect for another user still signs in after logout.
        controller.newIntent(intent(aniListRedirect("Kestrel")))
        Screen.waitFor { controller.viewModel.userName.value == "Kestrel" }
    }
}
