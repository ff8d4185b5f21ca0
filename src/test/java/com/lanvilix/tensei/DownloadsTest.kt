/*
 * Tests downloads end to end through MainActivity and MainViewModel. Covered cases: manga chapters
 * saved from the detail page and read offline, an episode listed, played and deleted, a batch of
 * torrent episodes fetched through a magnet provider, cancelling, the queued progress view, and a
 * page cut off mid-transfer. UI steps go through the Screen helpers, and results are checked in
 * the view model and its EpisodeDownloadManager. clickInDialog searches only the topmost semantics
 * root, and settle advances both the main looper and real time so background download threads can
 * finish.
 */
package com.lanvilix.tensei

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import com.lanvilix.tensei.viewmodel.readsOffline
import com.lanvilix.tensei.download.EpisodeDownloadManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import java.io.File
import java.time.Duration
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.lanvilix.tensei.stubs.magnet.StandInMagnetProvider
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(TenseiTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class DownloadsTest {
    @get:Rule
    val standIns = StandIns()

    @Test
    fun mangaChaptersDownloadedFromTheDetailAreReadOfflineFromTheDownloadsTabAndDeleted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
        // Stored before navigating, so the setting is in place when the manga detail loads.
        viewModel.putStringSetting(MainViewModel.DEFAULT_MANGA_EXTENSION_KEY, "eu.kanade.tachiyomi.extension.standin")
        Screen.waitFor { "Later" in Screen.texts() }
        // Dismisses the prompt offering Later before the tabs are used.
        Screen.click("Later")
        Screen.click("Explore")
        Screen.click("Manga")
        Screen.waitFor { "Trending Manga" in Screen.texts() }
        Screen.clickDescribed("Read", 0)
        // The carousel's first manga: either has a first and a second chapter of five pages together.
        Screen.waitFor { viewModel.mangaChapters.value != null && viewModel.mangaDetail.value != null }
        val title = viewModel.mangaDetail.value!!.title!!.romaji!!
        // Destructuring needs at least two chapters; each label is rebuilt as the download dialog
        // shows it, "Chapter 1" becoming "Ch. 1".
        val (first, second) = viewModel.mangaChapters.value!!.map { "Ch. " + it.title.removePrefix("Chapter ") }
        Screen.click("Download")
        Screen.waitFor { first in Screen.texts() }
        clickInDialog(first)
        clickInDialog(second)
        // The button counts the selected chapters, hence "(2)".
        clickInDialog("Download (2)")
        Screen.waitFor { "2 downloaded, 0 failed" in Screen.texts() }
        clickInDialog("Done")
        Screen.click("Back")

        Screen.click("Downloads")
        Screen.click("Manga")
        Screen.waitFor { "2 chapters · 5 pages" in Screen.texts() }
        Screen.click(title)
        Screen.waitFor { second in Screen.texts() }
        Screen.click(second)
        // readsOffline confirms the reader opened the downloaded copy.
        Screen.waitFor { viewModel.readsOffline && "Page 1" in Screen.texts() }
        val page = viewModel.mangaChapterImages.values.first().images.first()
        // The path is the failure message, so a missing page names its file.
        assertTrue(page, File(page).isFile)
        activity.onBackPressedDispatcher.onBackPressed()
        Screen.idle()
        // The first press leaves the reader and the second leaves the manga's chapter list, back
        // to the summary line.
        activity.onBackPressedDispatcher.onBackPressed()
        Screen.waitFor { "1 manga" in Screen.texts() }

        // Delete all asks first, then empties the storage.
        Screen.click("Delete all")
        clickInDialog("Delete")
        Screen.waitFor { "0 manga" in Screen.texts() }
        assertEquals(emptyList<Any>(), viewModel.mangaDownloadManager.downloads.value.manga)
        // The chapter's folder is removed too, not just the list entry.
        assertTrue(File(page).parentFile?.exists() != true)
    }

    @Test
    fun aDownloadedEpisodeIsListedWithItsTmdbTitlePlaysInTheOfflinePlayerAndIsDeleted() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
        val manager = viewModel.episodeDownloadManager
        // Parent folders are made first because writeBytes does not create them; 1536 bytes later
        // shows as 1.5 KB (1536 / 1024).
        val file = File(manager.folder, "Hoshizora no Kaitouran/02.mp4").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(1536)) }
        // complete registers the file as a finished download without running one.
        manager.complete(EpisodeDownloadManager.DownloadInfo(9001, "Hoshizora no Kaitouran", 2, 49001, 2022, totalBytes = 1536, filePath = file.path))
        Screen.waitFor { "Later" in Screen.texts() }
        Screen.click("Later")
        Screen.click("Downloads")
        Screen.waitFor { "1 episodes · 1.5 KB" in Screen.texts() }
        Screen.click("Hoshizora no Kaitouran")
        Screen.waitFor { viewModel.getCachedTmdbEpisodes(9001) != null }
        // The expected title comes from the TMDB episodes the view model cached, not from a fixed
        // string.
        val title = viewModel.getCachedTmdbEpisodes(9001)!!.single { it.episode == 2 }.title
        Screen.waitFor { title in Screen.texts() && "EP 2" in Screen.texts() }

        Screen.click("Play")
        Screen.waitFor { "Hoshizora no Kaitouran · Episode 2" in Screen.texts() && player(activity.window.decorView)?.currentMediaItem != null }
        // The player must be on the local file's URI.
        assertEquals(Uri.fromFile(file), player(activity.window.decorView)!!.currentMediaItem!!.localConfiguration!!.uri)
        activity.onBackPressedDispatcher.onBackPressed()
        // Leaving the player records playback under a key built from anime id, episode and
        // "offline".
        Screen.waitFor { "9001_2_offline" in manager.playback.value }

        // Delete buttons are found by content description; index 0 is the first.
        Screen.clickDescribed("Delete", 0)
        clickInDialog("Delete")
        Screen.waitFor { "No downloaded episodes" in Screen.texts() }
        assertTrue(!file.exists() && manager.downloads.value.isEmpty())
    }

    /** Opens the batch download of anime [animeId]'s first episode from its episode sheet, with the stand-in magnets. */
    private fun openBatchDownload(animeId: Int): MainViewModel {
        val app = RuntimeEnvironment.getApplication()
        // Installed before the activity starts, so magnet streaming has a provider backed by the
        // StandIns server.
        StandInMagnetProvider.install(app, standIns.server)
        // Setting stream_method to magnet makes the episode sheet download through torrents.
        app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit().putString("stream_method", "magnet").apply()
        val intent = Intent(app, MainActivity::class.java).putExtra("widget_anime_id", animeId)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        Screen.waitFor { "Watch Now" in Screen.texts() }
        Screen.click("Watch Now")
        Screen.waitFor { "Play" in Screen.texts() }
        Screen.clickDescribed("Download", 0)
        return ViewModelProvider(activity)[MainViewModel::class.java]
    }

    /** Waits for [done] while the torrent downloads on the engine's threads and the app's clock goes on. */
    private fun settle(done: () -> Boolean) {
        // The limit is 60 s of real time; check throws with the current screen texts once it
        // passes.
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out; screen shows ${Screen.texts()}" }
            Screen.idle()
            // Idling the main looper for 200 ms moves the app's timers on, and the real 50 ms
            // sleep gives the engine's threads time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            Thread.sleep(50)
        }
    }

    @Test
    fun aBatchOfTwoTorrentEpisodesDownloadsOneAfterTheOtherIsListedAndDeletedWithItsFiles() {
        val manager = openBatchDownload(9001).episodeDownloadManager
        clickInDialog("Episode 2")
        // Episode 1 starts selected, so after adding Episode 2 the button reads "Download 2".
        clickInDialog("Download 2")
        settle { manager.downloads.value.size == 2 }
        val files = manager.downloads.value.map { File(it.filePath) }
        // Both files are named after the release, in episode order.
        assertEquals(listOf("Hoshizora no Kaitouran - 01 [1080p].mp4", "Hoshizora no Kaitouran - 02 [1080p].mp4"), files.map { it.name })
        clickInDialog("Cancel")
        Screen.click("Downloads")
        // The two episodes' files together come to 5.0 MB.
        Screen.waitFor { "2 episodes · 5.0 MB" in Screen.texts() }
        Screen.clickDescribed("Delete", 0)
        clickInDialog("Delete")
        Screen.waitFor { "No downloaded episodes" in Screen.texts() }
        assertTrue(files.none { it.exists() })
    }

    @Test
    fun cancelStopsTheEpisodesTorrentDownload() {
        val manager = openBatchDownload(9001).episodeDownloadManager
        val engine = (RuntimeEnvironment.getApplication() as TenseiApplication).torrentEngine
        clickInDialog("Download 1")
        // A save path for file 0 shows the engine has started the torrent, so the cancel lands
        // mid-download.
        settle { engine.getFileSavePath(0) != null }
        clickInDialog("Cancel")
        Screen.waitFor { "Download 1" in Screen.texts() }
        // Cancelling removes the file from the engine and leaves the manager with nothing in
        // progress or finished.
        assertEquals(null, engine.getFileSavePath(0))
        assertTrue(manager.downloadsInfo.value.isEmpty() && manager.downloads.value.isEmpty())
    }

    @Test
    fun viewProgressShowsTheEpisodesOfABatchThatWaits() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val manager = ViewModelProvider(activity)[MainViewModel::class.java].episodeDownloadManager
        // A queued entry is added directly, so View Progress has a waiting episode to show.
        manager.update(EpisodeDownloadManager.DownloadInfo(9001, "Hoshizora no Kaitouran", 3, state = EpisodeDownloadManager.STATE_QUEUED))
        Screen.waitFor { "Later" in Screen.texts() }
        Screen.click("Later")
        Screen.click("Downloads")
        Screen.click("View Progress")
        Screen.waitFor { "Episode 3" in Screen.texts() && "Queued" in Screen.texts() }
    }

    @Test
    fun aMangaPageCutOffByAStalledServerIsFetchedWholeOnTheRetry() {
        // Byte i holds i as a byte, so a short or shifted copy will not match.
        val page = ByteArray(1000) { it.toByte() }
        // Port 0 picks a free loopback port, with a backlog of 5.
        val server = java.net.ServerSocket(0, 5, java.net.InetAddress.getLoopbackAddress())
        // The first answer stops sending after 100 of its 1000 bytes and holds the connection open.
        Thread {
            // Answers two connections in turn: the first sends 100 of the 1000 promised bytes and
            // leaves the connection open, the second sends all 1000.
            for (cut in listOf(100, 1000)) server.accept().getOutputStream().run {
                write("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: 1000\r\n\r\n".toByteArray())
                write(page, 0, cut)
                flush()
            }
        }.apply { isDaemon = true }.start()
        val storage = com.lanvilix.tensei.data.manga.FileStorage(File(RuntimeEnvironment.getApplication().filesDir, "manga"), null)
        val download = { kotlinx.coroutines.runBlocking {
            storage.writeChapterPages("yoru", "Yoru", "", 1f, listOf("http://127.0.0.1:${server.localPort}/1.png")) { false }
        } }
        // The first attempt runs on another thread under a 60 s limit and must return false, not
        // hang or report success.
        assertEquals(false, java.util.concurrent.CompletableFuture.supplyAsync(download).get(60, java.util.concurrent.TimeUnit.SECONDS))
        // The second attempt gets the full response and must succeed.
        assertTrue(download())
        // The saved page must match the sent bytes exactly.
        assertTrue(page.contentEquals(File(storage.scan().manga.single().chapters.single().pageFiles.single()).readBytes()))
        server.close()
    }

    /**
     * Searches the view tree depth-first and returns the first PlayerView's player.
     */
    private fun player(view: android.view.View): androidx.media3.common.Player? = when (view) {
        is androidx.media3.ui.PlayerView -> view.player
        is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { player(view.getChildAt(it)) }
        else -> null
    }

    /** Taps the button showing [text] in the dialog on top (the screen below may show the same text). */
    private fun clickInDialog(text: String) {
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
        // The last root is taken as the dialog on top.
        var node: SemanticsNode? = walk(Screen.semanticsRoots().last()).first { it.config.getOrNull(SemanticsProperties.Text)?.joinToString() == text }
        // The text node is often not clickable itself, so the search climbs to the nearest
        // ancestor with OnClick; if there is none, node becomes null and !! throws.
        while (node!!.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node.config[SemanticsActions.OnClick].action!!.invoke()
        Screen.idle()
    }
}
