/*
 * Tests the in-app update. On start, MainActivity finds a newer release on the rule's server.
 * Download must save the APK under the cache's update folder and start a VIEW intent of the
 * package-archive type. isNewer compares versions part by part.
 */
package com.lanvilix.tensei

import android.content.Intent
import com.lanvilix.tensei.update.isNewer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    @get:Rule
    val standIns = StandIns()

    @Test
    fun aNewerReleaseOffersTheUpdateAndDownloadsItsApkForTheInstaller() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        Screen.waitFor { "Update available: Tensei 1.3.0" in Screen.texts() }
        Screen.click("Download")
        val app = shadowOf(RuntimeEnvironment.getApplication())
        var installer: Intent? = null
        Screen.waitFor {
            // Drains the recorded activities up to the one with the APK type, skipping any others
            // started on the way.
            installer = generateSequence { app.nextStartedActivity }.firstOrNull { it.type == "application/vnd.android.package-archive" }
            installer != null
        }
        assertEquals(Intent.ACTION_VIEW, installer!!.action)
        assertTrue(File(RuntimeEnvironment.getApplication().cacheDir, "update/tensei-1.3.0.apk").length() > 0)
    }

    @Test
    fun onlyALaterVersionIsNewer() {
        // Parts compare as numbers, so 1.10.0 beats 1.9.3, and a leading v is ignored, so v1.2.1
        // is not newer than 1.2.1.
        assertTrue(isNewer("v1.10.0", "1.9.3"))
        assertFalse(isNewer("v1.2.1", "1.2.1"))
        assertFalse(isNewer("1.2.0", "1.2.1"))
    }
}
