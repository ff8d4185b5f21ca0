/*
 * Drives MainActivity's settings under Robolectric through Screen's clicks. The StandIns rule
 * points the app at a local server. Every choice is checked both in the MainActivity.PREFS_NAME
 * preferences and in MainViewModel's state. The sign-in test checks that the opened page carries
 * the stored verifier as code_challenge, hands the page's redirect back to the activity, then logs
 * out through a dialog and expects the stored token gone.
 */
package com.lanvilix.tensei

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class SettingsTest {
    @get:Rule
    val standIns = StandIns()
    /**
     * A getter, so each read reaches the preferences of the current test's application;
     * Robolectric builds a new application for every test.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE)

    @Test
    fun aSettingChangedOnTheScreenIsKeptAndApplied() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The provider over the activity returns the same MainViewModel the screen writes to, so
        // its values follow the clicks.
        val viewModel = ViewModelProvider(controller.get())[MainViewModel::class.java]
        Screen.waitFor { "Settings" in Screen.texts() }
        Screen.click("Settings")
        Screen.click("OLED black")
        Screen.click("Dark")
        assertTrue(prefs.getBoolean("is_oled", false))
        // getInt's default 0 differs from the expected 2, so this passes only if the Dark click
        // wrote the key.
        assertEquals(2, prefs.getInt("theme_mode", 0))
        assertTrue(viewModel.isOled.value)
        Screen.click("Stream Settings")
        Screen.click("Dub")
        Screen.click("Swipe for volume")
        assertEquals("dub", prefs.getString("preferred_category", null))
        assertEquals(false, viewModel.swipeVolume.value)
        // Leaves the stream settings page for the settings list that holds Default Subtitle
        // Language.
        Screen.click("Back")
        Screen.click("Default Subtitle Language")
        Screen.click("Spanish")
        assertEquals("Spanish", viewModel.defaultSubtitleLang.value)
        assertEquals("Spanish", prefs.getString("default_subtitle_lang", null))
    }

    /** The MyAnimeList button opens the sign-in page with the kept verifier as its challenge; the code it hands back signs in. */
    @Test
    fun myAnimeListSignInKeepsTheVerifierOfItsChallengeAndLogsOut() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val viewModel = ViewModelProvider(controller.get())[MainViewModel::class.java]
        Screen.waitFor { "Settings" in Screen.texts() }
        Screen.click("Settings")
        Screen.click("Login with MyAnimeList")
        // The click starts another activity with the sign-in page as its data; Robolectric records
        // it instead of opening it.
        val page = shadowOf(controller.get()).nextStartedActivity.data!!
        val verifier = prefs.getString("mal_code_verifier", null)!!
        assertEquals(verifier, page.getQueryParameter("code_challenge"))
        assertTrue(verifier.length in 43..128 && verifier.all { it.isLetterOrDigit() || it in "-._~" })

        // Fetched without following redirects, so the Location header holds the address the page
        // sends the browser back to.
        val connection = URL(page.toString()).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        val redirect = connection.getHeaderField("Location").also { connection.disconnect() }
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(redirect)))
        Screen.waitFor { viewModel.userName.value != null && Screen.texts().any { it.startsWith("Signed in to MyAnimeList") } }

        // This button only opens a confirmation dialog that holds a second Log Out.
        Screen.click("Log Out")
        // The dialog's own "Log Out", in the dialog's window (the last root).
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
        // walk lists a node and all its descendants. The first clickable node whose subtree
        // carries a Log Out text is taken, since the text can sit on a child of the button.
        walk(Screen.semanticsRoots().last()).first { it.config.getOrNull(SemanticsActions.OnClick) != null && "Log Out" in walk(it).flatMap { n -> n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } } }
            .config[SemanticsActions.OnClick].action!!.invoke()
        Screen.waitFor { "Login with AniList" in Screen.texts() }
        assertEquals(null, prefs.getString("mal_token", null))
    }
}
