package com.lanvilix.tensei

import android.content.Intent
import android.provider.Settings
import com.lanvilix.tensei.stubs.ExtensionRepoStub
import com.lanvilix.tensei.stubs.extension.StandInAnimeSource
import org.junit.Assert.assertArrayEquals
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

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class ExtensionsTest {
    @get:Rule
    val standIns = StandIns()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Enters the URL in the repo field and taps its add button.
     */
    private fun addRepo(url: String) {
        Screen.type("Repo URL", url)
        Screen.clickDescribed("Add repo", 0)
    }

    @Test
    fun openExtensionsExtraOpensExtensionsAndAFailingRepoShowsItsError() {
        val intent = Intent(app, MainActivity::class.java).putExtra("open_extensions", true)
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        // The open_extensions extra starts MainActivity on the extensions screen, with nothing
        // installed yet.
        Screen.waitFor { "Installed anime extensions (0)" in Screen.texts() }
        assertTrue("No extensions found" in Screen.texts())
        addRepo(standIns.server.baseUrl + "/repo/missing.json")
        // The HTTP status of a failed repo fetch appears in the error text.
        Screen.waitFor { "Could not load the repo: HTTP 404" in Screen.texts() }
        // The activity is taken down explicitly at the end of the test.
        controller.pause().stop().destroy()
    }

    @Test
    fun aRepoAddedListsItsExtensionsAndOneInstallsAndUpdates() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen.waitFor { "Settings" in Screen.texts() }
        Screen.click("Settings")
        Screen.click("Extensions")
        addRepo(standIns.server.baseUrl + "/repo/index.min.json")
        Screen.waitFor { "Available (3)" in Screen.texts() }
        assertTrue(Screen.texts().containsAll(listOf("Tensei: Stand-in Anime", "Tensei: Hoshimi", "Tensei: Yoru", "NSFW")))

        // Install downloads the APK and hands it to the system installer (after the notification permission request).
        while (shadowOf(app).nextStartedActivity != null) continue
        Screen.click("Install")
        Screen.waitFor { shadowOf(app).peekNextStartedActivity() != null }
        val installer = shadowOf(app).nextStartedActivity
        assertEquals("application/vnd.android.package-archive", installer.type)
        // The APK reaches the installer through a content URI from the app's FileProvider
        // authority.
        assertEquals("com.lanvilix.tensei.fileprovider", installer.data!!.authority)
        // The download is stored in the cache as extensions/<package>.apk.
        val apk = java.io.File(app.cacheDir, "extensions/${StandInAnimeSource.PACKAGE}.apk").readBytes()
        // The bytes must equal the stub's APK for version "12" of the package.
        assertArrayEquals(ExtensionRepoStub.apkBytes(StandInAnimeSource.PACKAGE, "12"), apk)

        // The installer adds the package (an older version than the repo's); re-scanned, it shows as installed, to update.
        StandInAnimeSource.install(app, asDefault = false)
        Screen.click("Re-scan")
        // One extension moves from Available to Installed, so the counts become 1 and 2.
        Screen.waitFor { "Installed anime extensions (1)" in Screen.texts() && "Available (2)" in Screen.texts() }
        Screen.clickDescribed("Update", 0)
        Screen.waitFor { shadowOf(app).nextStartedActivity?.type == "application/vnd.android.package-archive" }
        Screen.clickDescribed("App info", 0)
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
    }
}
