/*
 * Plays episodes through the magnet stream method end to end and tests the parts beneath it.
 * playFirstEpisode installs StandInMagnetProvider against the rule's server, stores the stream
 * method and preferred category, opens MainActivity on an anime through the widget_anime_id extra
 * and taps the first Play. The tests then find the media3 player in the view tree and read its
 * current item. Other tests call TorrentStreamServer, startTorrentPlayback and
 * selectPreferredTenseiStream directly. After each test, closeTheApp tears down the activity kept
 * in launched and removes the engine's torrent.
 */
package com.lanvilix.tensei

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.media3.common.Player
import com.lanvilix.tensei.stubs.magnet.StandInMagnetProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.playback.selectPreferredTenseiStream
import com.lanvilix.tensei.torrent.StreamEntry
import com.lanvilix.tensei.torrent.TorrentEngine
import com.lanvilix.tensei.torrent.TorrentFileEntry
import com.lanvilix.tensei.torrent.TorrentMeta
import com.lanvilix.tensei.torrent.TorrentStreamServer
import kotlinx.coroutines.runBlocking
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The custom runner is needed because these tests announce a torrent to a tracker.
 */
@RunWith(TenseiTestRunner::class)
class TorrentStreamingTest {
    @get:Rule
    val standIns = StandIns()
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Set by playFirstEpisode for closeTheApp; it stays null in tests that start no activity, and
     * the ?. chain then does nothing.
     */
    private var launched: ActivityController<MainActivity>? = null

    /** Releases the player and stops the torrent, so nothing of this test goes on running in the next one. */
    @After
    fun closeTheApp() {
        launched?.pause()?.stop()?.destroy()
        (app as TenseiApplication).torrentEngine.removeCurrentTorrent()
    }

    /**
     * Depth-first search for the first PlayerView, returning its player, or null while none is
     * attached, which the wait loops rely on.
     */
    private fun player(view: android.view.View): Player? = when (view) {
        is androidx.media3.ui.PlayerView -> view.player
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { player(view.getChildAt(it)) }
        else -> null
    }

    /** Bytes [first]..[last] of [url], asked as a range. */
    private fun range(url: String, first: Int, last: Int): Pair<Int, ByteArray> {
        val connection = URL(url).openConnection() as HttpURLConnection
        // The range is inclusive at both ends, so first 1000 and last 1999 ask for 1000 bytes.
        connection.setRequestProperty("Range", "bytes=$first-$last")
        // HttpURLConnection's inputStream throws on an error status, so this helper suits only
        // answers expected to succeed.
        return connection.responseCode to connection.inputStream.use { it.readBytes() }
    }

    /** With the stand-in magnet provider as the stream method, opens the anime's episode sheet and plays its first row. */
    private fun playFirstEpisode(animeId: Int, preferredCategory: String): android.app.Activity {
        StandInMagnetProvider.install(app, standIns.server)
        // Written before the activity is built, so the app starts with the magnet method and the
        // given category.
        app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString("stream_method", "magnet").putString("preferred_category", preferredCategory).apply()
        val intent = Intent(app, MainActivity::class.java).putExtra("widget_anime_id", animeId)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { launched = it }.get()
        Screen.waitFor { "Watch Now" in Screen.texts() }
        Screen.click("Watch Now")
        Screen.waitFor { "Play" in Screen.texts() }
        // index 0 picks the first of the elements described as Play, the first episode's row.
        Screen.clickDescribed("Play", index = 0)
        return activity
    }

    @Test
    fun aMagnetEpisodeStreamsFromTheSeedingPeerThroughTheLocalServer() {
        val activity = playFirstEpisode(9001, "sub")
        // The download runs on the engine's threads while the app's clock goes on.
        val end = System.currentTimeMillis() + 60_000
        // Polls for up to 60 seconds. Screen.idle runs pending UI work, idleFor moves the main
        // looper's clock on by 200 ms so delayed tasks fire, and the sleep gives the engine's
        // threads real time to download.
        while (player(activity.window.decorView)?.currentMediaItem == null && System.currentTimeMillis() < end) {
            Screen.idle()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(50)
        }
        val exoPlayer = player(activity.window.decorView)!!
        val url = exoPlayer.currentMediaItem!!.localConfiguration!!.uri.toString()
        // The url doubles as the failure message. The item must come from the loopback server, and
        // the name shows episode 1's 1080p file was chosen.
        assertTrue(url, url.startsWith("http://127.0.0.1:") && url.endsWith(" - 01 [1080p].mp4"))
        assertTrue(exoPlayer.playbackState in setOf(Player.STATE_BUFFERING, Player.STATE_READY))
        // Spaces and brackets in the file name are percent-encoded by hand before this raw
        // request.
        val (status, body) = range(url.replace(" ", "%20").replace("[", "%5B").replace("]", "%5D"), 1000, 1999)
        assertEquals(206, status)
        // The 206 body must equal bytes 1000..1999 of the seeded file as videoFile(1, 14_000)
        // builds it.
        assertArrayEquals(standIns.server.media.videoFile(1, 14_000).copyOfRange(1000, 2000), body)
        // The player shows the torrent's stats: the file, its progress and the seeding peer.
        Screen.waitFor { Screen.texts().any { " - 01 [1080p].mp4 (file 1) · Download" in it && "1 peers (1 seeders, 0 leechers)" in it } }
    }

    @Test
    fun anAiringAnimesEpisodePlaysTheDirectStreamOfThePreferredCategory() {
        // Here the episode must play a direct stream from the extension path in the Dub category
        // instead of a torrent.
        val activity = playFirstEpisode(9002, "dub")
        Screen.waitFor { player(activity.window.decorView)?.currentMediaItem != null }
        val uri = player(activity.window.decorView)!!.currentMediaItem!!.localConfiguration!!.uri.toString()
        // Regex.escape keeps the base URL literal, and \d+ accepts any number in that path
        // segment.
        assertTrue(uri, Regex(Regex.escape(standIns.server.baseUrl) + "/extension/video/9002/\\d+/Dub/1080p.mp4").matches(uri))
        assertTrue("DUB" in Screen.texts())
    }

    @Test
    fun theStreamServerAnswersRangesOnlyFromDownloadedPieces() {
        // mkdirs creates torrents/show; its parent, torrents, is the folder the server serves
        // from.
        val saveDir = File(app.filesDir, "torrents/show").apply { mkdirs() }.parentFile!!
        // Byte i holds the low eight bits of i, so a misplaced range shows up in the values.
        val bytes = ByteArray(3000) { it.toByte() }
        val file = File(saveDir, "show/episode 1.mp4").apply { writeBytes(bytes) }
        val downloaded = java.util.concurrent.atomic.AtomicBoolean(false)
        val server = TorrentStreamServer(saveDir).apply {
            // 3000 bytes in pieces of 1000 make pieces 0, 1 and 2. The checker reports piece 0 at
            // once and the others only once downloaded is set.
            pieceSize = 1000
            totalFileSize = 3000
            pieceChecker = { piece -> piece == 0 || downloaded.get() }
        }
        val url = server.startStream(file)
        // Bytes 10..19 lie inside piece 0, so they are answered at once.
        assertEquals(206 to bytes.copyOfRange(10, 20).toList(), range(url, 10, 19).let { it.first to it.second.toList() })
        // Piece 1 is sent once it is downloaded.
        val later = CompletableFuture.supplyAsync { range(url, 990, 1009) }
        Thread.sleep(300)
        assertTrue(!later.isDone)
        downloaded.set(true)
        // Setting the flag releases the held request, which must finish within 5 seconds with its
        // 20 bytes.
        assertArrayEquals(bytes.copyOfRange(990, 1010), later.get(5, TimeUnit.SECONDS).second)
        assertArrayEquals(bytes, URL(url).readBytes())
        val past = URL(url).openConnection() as HttpURLConnection
        past.setRequestProperty("Range", "bytes=3000-")
        // A range starting at 3000, one past the last byte, gets 416.
        assertEquals(416, past.responseCode)
        // Only the file handed to startStream is served; another name in the same folder gets 404.
        assertEquals(404, (URL(url.substringBeforeLast('/') + "/other.mp4").openConnection() as HttpURLConnection).responseCode)
        server.stop()
    }

    @Test
    fun theEpisodeFileIsFoundWithTheSeasonOffset() = runBlocking {
        val engine = TorrentEngine(app)
        val server = TorrentStreamServer(engine.saveDir)
        // A second season numbered on from the first: its episode 2 is file "14".
        val files = listOf(13, 14).mapIndexed { index, number -> TorrentFileEntry("Show - $number [1080p].mp4", "Show/Show - $number [1080p].mp4", 100, index) }
        val anime = AnimeMedia(1, "Show", null, "", null, 0, 12, null, "FINISHED", null, emptyList(), "", 0, 2022, null)
        // Episode 2 with offset 12 looks for number 14, which is the second entry, index 1.
        startTorrentPlayback(
            TorrentMeta("Show", files), 2, 12, engine, server, anime, emptyList(), mutableStateOf(null), mutableStateOf(true),
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(emptyList()), mutableStateOf(null),
            mutableStateOf(emptyList()), mutableStateOf(null), mutableStateOf(null), mutableIntStateOf(0), mutableLongStateOf(0),
            mutableStateOf(false), mutableStateOf(false),
        )
        assertEquals(1, engine.currentFileIndex)
        // Matches in two folders: the first path wins over the larger file.
        val folders = listOf("Show/Extras/Show - 02.mp4" to 100L, "Show/Main/Show - 02.mp4" to 300L)
            .mapIndexed { index, (path, size) -> TorrentFileEntry(path.substringAfterLast('/'), path, size, index) }
        val inFolders = TorrentEngine(app)
        // With offset 0 both "Show - 02" files match episode 2.
        startTorrentPlayback(
            TorrentMeta("Show", folders), 2, 0, inFolders, server, anime, emptyList(), mutableStateOf(null), mutableStateOf(true),
            mutableStateOf(null), mutableStateOf(null), mutableStateOf(null), mutableStateOf(emptyList()), mutableStateOf(null),
            mutableStateOf(emptyList()), mutableStateOf(null), mutableStateOf(null), mutableIntStateOf(0), mutableLongStateOf(0),
            mutableStateOf(false), mutableStateOf(false),
        )
        server.stop()
        assertEquals(0, inFolders.currentFileIndex)
    }

    @Test
    fun withoutThePreferredCategoryTheFirstStreamPlays() {
        val sub = StreamEntry("sub.mp4", "sub", emptyMap(), emptyList())
        val dub = StreamEntry("dub.mp4", "DUB", emptyMap(), emptyList())
        // Matching ignores case, since "dub" picks the entry labelled "DUB"; with no dub entry,
        // the first stream is returned.
        assertEquals(dub, selectPreferredTenseiStream(listOf(sub, dub), "dub"))
        assertEquals(sub, selectPreferredTenseiStream(listOf(sub), "dub"))
    }
}
