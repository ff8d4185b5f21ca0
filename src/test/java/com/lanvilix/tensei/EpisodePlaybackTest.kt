package com.lanvilix.tensei

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.lanvilix.tensei.api.AnimeSkipService
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.ui.screens.player.updateSkipButtons
import com.lanvilix.tensei.ui.screens.episode.EpisodeSelection
import com.lanvilix.tensei.stream.PlayerActivity
import com.lanvilix.tensei.stream.PlayerData
import com.lanvilix.tensei.stubs.extension.StandInAnimeSource
import com.lanvilix.tensei.viewmodel.playEpisodeWithExtension
import com.lanvilix.tensei.viewmodel.savePlaybackPosition
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class EpisodePlaybackTest {
    @get:Rule
    val standIns = StandIns()
    private val server get() = standIns.server
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Builds a finished anime from the fields these tests need. The last argument is id + 40000,
     * so 9001 gives 49001, the same number the skip-intro test passes to the skip service.
     */
    private fun anime(id: Int, title: String, episodes: Int) =
        AnimeMedia(id, title, null, "", null, 0, episodes, null, "FINISHED", null, emptyList(), "", 0, 2022, id + 40000)

    /**
     * Each call gives a fresh MainViewModel initialised with the test application.
     */
    private fun viewModel() = MainViewModel().apply { init(app, false) }

    @Test
    fun theInstalledDefaultExtensionResolvesAnEpisodeWithItsHeadersAndPreferredSubtitles() {
        StandInAnimeSource.install(app, asDefault = true)
        val model = viewModel()
        val result = runBlocking {
            model.playEpisodeWithExtension(anime(9001, "Hoshizora no Kaitouran", 12), 3, model.defaultExtensionPackage.value)
        }!!
        val site = server.baseUrl + "/extension"
        assertEquals("$site/video/9001/3/Sub/1080p.mp4", result.url)
        assertEquals("$site/", result.referer)
        // Hosters keep the extension's order, Sub before Dub, and the chosen URL comes from the
        // first one at 1080p.
        assertEquals(listOf("Sub", "Dub"), result.hosters!!.map { it.hosterName })
        assertEquals("$site/video/9001/3/English/subtitles.vtt", result.subtitleUrl)
        assertEquals("Stand-in Anime", result.source!!.name)
    }

    @Test
    fun anUninstalledExtensionOrAMissingEpisodeResolvesNothing() {
        val model = viewModel()
        runBlocking {
            // No extension is installed yet, so resolving by package name yields null rather than
            // throwing.
            assertNull(model.playEpisodeWithExtension(anime(9001, "Hoshizora no Kaitouran", 12), 3, StandInAnimeSource.PACKAGE))
            StandInAnimeSource.install(app, asDefault = false)
            // Once installed, episode 13 of a 12-episode anime still resolves to null.
            assertNull(model.playEpisodeWithExtension(anime(9001, "Hoshizora no Kaitouran", 12), 13, StandInAnimeSource.PACKAGE))
        }
        // Installing with asDefault = false leaves the default package unset.
        assertEquals("", model.defaultExtensionPackage.value)
    }

    @Test
    fun theEpisodeSheetListsReleasedEpisodesWithTmdbTitlesAndPlaysTheTappedOne() {
        val model = viewModel()
        val played = mutableListOf<Int>()
        // With latestEpisode = 8, only eight episodes count as released even though the anime has
        // 24.
        val airing = anime(9002, "Kagami Machi Monogatari", 24).copy(latestEpisode = 8, progress = 2, year = 2025)
        // Fetched first: the sheet shows the cached titles without fetching again.
        assertEquals(8, runBlocking { model.fetchTmdbEpisodes(airing.title, airing.id, airing.year, airing.format) }.size)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            EpisodeSelection(airing, model, onPlayEpisode = { played += it }, onDownloadEpisode = {}, onDismiss = {})
        }
        Screen.waitFor { Screen.texts().any { it.startsWith("Tales of Mirror Town, part") } }
        // The episode number is the last word of the first listed title, so the test holds
        // whichever episode the sheet shows first.
        val firstShown = Screen.texts().first { it.startsWith("Tales of Mirror Town, part") }.substringAfterLast(' ').toInt()
        // The first Play button belongs to the first listed episode, so exactly that number should
        // reach onPlayEpisode.
        Screen.clickDescribed("Play", index = 0)
        assertEquals(listOf(firstShown), played)
    }

    @Test
    fun playerActivityPlaysTheHandedVideosAndSwitchesQualityFromItsSheet() {
        StandInAnimeSource.install(app, asDefault = true)
        val model = viewModel()
        val result = runBlocking {
            model.playEpisodeWithExtension(anime(9001, "Hoshizora no Kaitouran", 12), 2, model.defaultExtensionPackage.value)
        }!!
        // PlayerActivity reads its videos, client and title from PlayerData, so these must be set
        // before the activity is built.
        PlayerData.videos = result.videos
        PlayerData.extensionClient = result.extensionClient
        PlayerData.animeTitle = "Hoshizora no Kaitouran"
        Robolectric.buildActivity(PlayerActivity::class.java).setup()
        Screen.waitFor { "Quality" in Screen.texts() }
        assertTrue("Hoshizora no Kaitouran" in Screen.texts() && "Subs" in Screen.texts())
        Screen.click("Quality")
        Screen.waitFor { "Sub - 1080p" in Screen.texts() }
        Screen.click("Sub - 1080p")
        Screen.waitFor { "Sub - 720p" in Screen.texts() }
        Screen.click("Sub - 720p")
        // Picking "Sub - 720p" after "Sub - 1080p" selects the second video, index 1.
        assertEquals(1, PlayerData.currentQualityIndex)
        Screen.click("Subs")
        Screen.waitFor { "Off" in Screen.texts() }
        // The subtitle sheet lists "Off" first, then the tracks in the order the assertion fixes.
        assertEquals(listOf("Off", "Spanish", "English"), Screen.texts().filter { it in setOf("Off", "Spanish", "English") })
    }

    @Test
    fun playerActivitySendsEachQualitysHeadersAndPlaysTheChosenAudioTrack() {
        // The server handler runs on its own thread while the test thread reads the list, hence a
        // concurrent list.
        val requests = java.util.concurrent.CopyOnWriteArrayList<String>()
        // Port 0 lets the system pick a free loopback port, read back below through
        // `site.address.port`.
        val site = com.sun.net.httpserver.HttpServer.create(java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { exchange ->
                requests += "${exchange.requestURI.path} ${exchange.requestHeaders.getFirst("Referer")}"
                // Every request gets a 404 with no body; only the path and Referer header,
                // recorded above, matter to the test.
                exchange.sendResponseHeaders(404, -1)
                exchange.close()
            }
            start()
        }
        val base = "http://127.0.0.1:${site.address.port}"
        PlayerData.videos = listOf(
            eu.kanade.tachiyomi.animesource.model.Video("$base/a.mp4", "Site A", okhttp3.Headers.headersOf("Referer", "$base/a")),
            eu.kanade.tachiyomi.animesource.model.Video(
                "$base/b.mp4", "Site B", okhttp3.Headers.headersOf("Referer", "$base/b"),
                audioTracks = listOf(eu.kanade.tachiyomi.animesource.model.Track("$base/japanese.m4a", "Japanese")),
            ),
        )
        PlayerData.currentQualityIndex = 0
        PlayerData.extensionClient = okhttp3.OkHttpClient()
        Robolectric.buildActivity(PlayerActivity::class.java).setup()
        // Each entry is "path referer", so this waits until the first video is fetched with its
        // own Referer header.
        Screen.waitFor { "/a.mp4 $base/a" in requests }
        Screen.click("Quality")
        Screen.click("Site A")
        Screen.click("Site B")
        Screen.waitFor { "/b.mp4 $base/b" in requests }
        Screen.click("Audio")
        Screen.click("Japanese")
        // The audio track is fetched with the Referer of the current video, Site B, since the
        // track itself carries no headers.
        Screen.waitFor { "/japanese.m4a $base/b" in requests }
        // PlayerData is shared, so the audio choice and quality index are reset to keep them from
        // leaking into later tests.
        PlayerData.selectedAudio = null
        PlayerData.currentQualityIndex = 0
        site.stop(0)
    }

    /**
     * Walks the view tree depth-first and returns the player of the first PlayerView found, or
     * null when none is attached.
     */
    private fun player(view: android.view.View): androidx.media3.common.Player? = when (view) {
        is androidx.media3.ui.PlayerView -> view.player
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { player(view.getChildAt(it)) }
        else -> null
    }

    @Test
    fun watchNowPlaysTheTappedEpisodeFromItsSavedPositionWithServerQualityAndSubtitleStyleMenus() {
        StandInAnimeSource.install(app, asDefault = true)
        // The widget_anime_id extra makes MainActivity open anime 9001's page, which offers "Watch
        // Now".
        val intent = android.content.Intent(app, MainActivity::class.java).putExtra("widget_anime_id", 9001)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        Screen.waitFor { "Watch Now" in Screen.texts() }
        // Saves episode 1 at 90 s of a 1,440,000 ms episode, so playback of that episode should
        // start at 90,000 ms.
        androidx.lifecycle.ViewModelProvider(activity)[MainViewModel::class.java].savePlaybackPosition(9001, 1, 90_000L, 1_440_000L)
        Screen.click("Watch Now")
        Screen.waitFor { Screen.texts().any { it.startsWith("Starlit Phantom Thief") || it.startsWith("Episode") } }
        Screen.clickDescribed("Play", index = 0)
        // Waits for both the player's Close control and a loaded media item, because the URI and
        // position read below need the item.
        Screen.waitFor { "Close" in Screen.texts() && player(activity.window.decorView)?.currentMediaItem != null }
        val site = server.baseUrl + "/extension/video/9001/1"
        val playing = { player(activity.window.decorView)!!.currentMediaItem!!.localConfiguration!!.uri.toString() }
        assertEquals("$site/Sub/1080p.mp4", playing())
        assertEquals(90_000L, player(activity.window.decorView)!!.currentPosition)
        Screen.click("Sub")
        Screen.waitFor { "Dub" in Screen.texts() }
        Screen.click("Dub")
        // Switching the server from Sub to Dub reloads the same episode from the Dub path.
        Screen.waitFor { playing().startsWith("$site/Dub/") }
        Screen.click("Quality")
        Screen.waitFor { "Dub - 720p" in Screen.texts() }
        Screen.click("Dub - 720p")
        Screen.waitFor { playing() == "$site/Dub/720p.mp4" }
        Screen.click("Subtitles")
        Screen.click("Style")
        Screen.waitFor { "Text colour" in Screen.texts() }
        // Typing a hex colour into the style sheet is saved at once into the subtitle_profiles
        // preference as JSON.
        Screen.type("Hex", "FFFF00")
        val profiles = app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).getString("subtitle_profiles", null)
        assertTrue(profiles!!.contains("\"textColor\":\"FFFF00\""))
        Screen.click("Done")
        Screen.click("Close")
        // After Close, no PlayerView remains in the window and the anime page, which shows "12
        // episodes", is back.
        Screen.waitFor { player(activity.window.decorView) == null && "12 episodes" in Screen.texts() }
    }

    @Test
    fun skipIntroSeeksPastTheAniSkipOpening() {
        val timestamps = runBlocking { AnimeSkipService().getSkipTimestampsWithFallback(49001, 2, 1440, "Hoshizora no Kaitouran", 2022, 9001) }!!
        val exoPlayer = androidx.media3.exoplayer.ExoPlayer.Builder(app).build()
        // The helpers build fresh Compose states so updateSkipButtons can be called outside any
        // composition.
        val state = { value: Boolean -> androidx.compose.runtime.mutableStateOf(value) }
        val time = { androidx.compose.runtime.mutableLongStateOf(0L) }
        updateSkipButtons(
            true, exoPlayer, null, true, false, app, state(false), state(false), state(false),
            androidx.compose.runtime.mutableStateOf(timestamps), androidx.compose.runtime.mutableLongStateOf(70_000L),
            state(false), state(false), time(), state(false), state(true), state(false), state(false), time(), state(false),
        )
        // The timestamps are in seconds and the player position in milliseconds, so the expected
        // seek is introEnd × 1000.
        assertEquals(timestamps.introEnd!! * 1000L, exoPlayer.currentPosition)
        exoPlayer.release()
    }

    @Test
    fun theEpisodeOffsetSumsTheEpisodesOfEveryTvPrequel() {
        val model = viewModel()
        runBlocking {
            // 9007 has the 24-episode 9002 as its TV prequel, so its episodes start after 24; 9002
            // has no prequel, giving 0.
            assertEquals(24, episodeOffset(model, anime(9007, "Kagami Machi Monogatari 2", 12)))
            assertEquals(0, episodeOffset(model, anime(9002, "Kagami Machi Monogatari", 24)))
        }
    }
}
