/*
 * Drives the manga detail and reader screens against a StubServer, composing MangaScreens straight
 * into a bare ComponentActivity rather than through MainActivity. Setup publishes the server's
 * base URL in the tensei.endpoints property and stores a token in the app's preferences before the
 * view model is created and initialised, so loading home data signs in and each test can wait for
 * the name Mirei. The test owns the stack, detail and reader states that MangaScreens reads and
 * writes, so it can both drive navigation and assert on it. Helpers walk the semantics trees to
 * scroll the topmost vertical list, press its back arrow and gather every text it holds.
 */
package com.lanvilix.tensei

import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lanvilix.tensei.data.models.MangaMedia
import com.lanvilix.tensei.stubs.StubServer
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The manga screens over the stand-ins, signed in to AniList as Mirei (user 5101). */
@RunWith(RobolectricTestRunner::class)
class MangaTest {
    private lateinit var server: StubServer
    private lateinit var viewModel: MainViewModel
    /**
     * The mangas opened, bottom to top; opening a relation pushes one more and back pops one, so
     * its ids record the navigation path.
     */
    private val mangaStack = mutableStateOf(listOf<MangaMedia>())
    private val showMangaDetail = mutableStateOf(false)
    private val showSettings = mutableStateOf(false)
    private val isReaderOpen = mutableStateOf(false)
    /**
     * Starts at -1; the reader test sets it back to -1 before opening the reader straight from the
     * stack.
     */
    private val readerIndex = mutableIntStateOf(-1)
    private lateinit var activity: ComponentActivity

    @Before
    fun start() {
        server = StubServer.start()
        // Set before the view model exists so its calls reach the stub server; stop clears it so
        // no later test inherits it.
        System.setProperty("tensei.endpoints", server.baseUrl)
        val app = RuntimeEnvironment.getApplication()
        // Written before init so the view model starts signed in; apply updates the in-memory
        // preferences at once, even though the disk write is asynchronous.
        app.getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(MainActivity.TOKEN_KEY, "al-token-mirei-7f3a").apply()
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        viewModel = ViewModelProvider(activity)[MainViewModel::class.java]
        viewModel.init(app, true)
        activity.setContent {
            // Only the states the tests inspect are held in fields; every other argument is a
            // fresh value nothing reads again.
            MangaScreens(viewModel, mangaStack, showMangaDetail, mutableStateOf(false), mutableStateOf(null), mutableStateOf(false), mutableStateOf(OverlayState.None), false, showSettings, mutableStateOf(""), isReaderOpen, readerIndex)
        }
        // Not awaited here; waitFor keeps running the looper until the user name arrives, which
        // shows the sign-in has finished.
        viewModel.viewModelScope.launch { viewModel.loadHomeDataWithCache() }
        Screen.waitFor { viewModel.userName.value == "Mirei" }
    }

    @After
    fun stop() {
        server.stop()
        System.clearProperty("tensei.endpoints")
    }

    /**
     * Pushes the manga the same way the app's screens do, then runs Compose so the detail is
     * composed before the caller waits on it.
     */
    private fun open(id: Int, title: String) {
        openMangaDetail(viewModel, mangaStack, showMangaDetail, MangaMedia(id, title))
        Screen.idle()
    }

    @Test
    fun detailShowsItsSectionsAndMangaDexChapters() {
        open(30001, "Hoshizora no Kaitouran")
        // Chapters and the Genres heading arrive separately, so both are awaited before the list
        // is read.
        Screen.waitFor { viewModel.mangaChapters.value != null && "Genres" in Screen.texts() }
        val texts = textsOfTopList()
        assertTrue(texts.toString(), texts.containsAll(listOf("Chapter 1", "Chapter 2", "Chapter 3", "Rin Hoshino", "Aki Tsukishiro", "Kumo no Ue no Toshokan", "Yoru no Tegami", "Action, Mystery")))
    }

    @Test
    fun stackPopsBackToTheMangaBelow() {
        open(30001, "Hoshizora no Kaitouran")
        Screen.waitFor { viewModel.mangaChapters.value != null && "Genres" in Screen.texts() }
        // Click searches composed nodes only, so the relation's row must first be scrolled into
        // the lazy list.
        scrollTopListTo(13)
        Screen.click("Kumo no Ue no Toshokan")
        // The chapter count tells which manga is on top: 30002 has 2 chapters, 30001 has 3.
        Screen.waitFor { viewModel.mangaChapters.value?.size == 2 }
        assertEquals(listOf(30001, 30002), mangaStack.value.map { it.id })
        back()
        Screen.waitFor { viewModel.mangaChapters.value?.size == 3 }
        // A relation of a manga format opens as one more manga.
        scrollTopListTo(15)
        Screen.click("Yoru no Tegami")
        // Yoru no Tegami has no chapters, so the empty message, not a count, shows its detail has
        // opened.
        Screen.waitFor { "No chapters found" in textsOfTopList() }
        back()
        Screen.waitFor { viewModel.mangaChapters.value?.size == 3 }
        assertEquals(listOf(30001), mangaStack.value.map { it.id })
        // Back on the last manga empties the stack and hides the detail as well.
        back()
        assertTrue(mangaStack.value.isEmpty() && !showMangaDetail.value)
    }

    /** Opens Hoshizora no Kaitouran's detail and reads its chapter 1 (the reader over the detail). */
    private fun readChapterOneFromTheDetail() {
        open(30001, "Hoshizora no Kaitouran")
        Screen.waitFor { viewModel.mangaChapters.value != null }
        scrollTopListTo(5)
        Screen.click("Chapter 1")
        // The reader counts as open once the chapter's page images have been fetched.
        Screen.waitFor { viewModel.mangaChapterImages.isNotEmpty() }
    }

    @Test
    fun aReaderOpenedOnItsOwnAfterOneOverADetailLeavesNothingOnTheStack() {
        readChapterOneFromTheDetail()
        // Closing the reader leaves the detail behind it; back closes that too.
        activity.onBackPressedDispatcher.onBackPressed()
        Screen.idle()
        assertEquals(listOf(30001), mangaStack.value.map { it.id })
        back()
        assertTrue(mangaStack.value.isEmpty())
        // The profile opens a manga's reader with no detail (profilePane): closing it takes its entry off the stack.
        mangaStack.value = listOf(MangaMedia(30002, "Kumo no Ue no Toshokan"))
        // Set by hand, as the profile does: one manga on the stack, the reader flag raised, and no
        // detail shown.
        readerIndex.intValue = -1
        isReaderOpen.value = true
        Screen.idle()
        activity.onBackPressedDispatcher.onBackPressed()
        Screen.idle()
        assertTrue(!isReaderOpen.value && mangaStack.value.isEmpty())
    }

    @Test
    fun trackingIsWrittenToAniList() {
        open(30002, "Kumo no Ue no Toshokan")
        Screen.waitFor { "Add to List" in Screen.texts() }
        Screen.click("Add to List")
        Screen.click("Planning")
        Screen.click("Save")
        // Checked in the server's data for user 5101, not on screen, so the write must have left
        // the app; the label is checked afterwards.
        Screen.waitFor { server.data.entries(5101).any { it.mediaId == 30002 && it.status == "PLANNING" } }
        Screen.waitFor { "Planning · Ch. 0" in Screen.texts() }
        Screen.click("Change")
        Screen.click("Remove")
        Screen.waitFor { server.data.entries(5101).none { it.mediaId == 30002 } }
        // Removing the tracking also closes the detail.
        assertTrue(mangaStack.value.isEmpty())
    }

    /** Scrolls the vertical list drawn last (the one on top) to [index]; false past its end. */
    private fun scrollTopListTo(index: Int): Boolean {
        // Parents come before their children, and later windows after earlier ones, so last finds
        // the list in the topmost window, for example the reader over the detail.
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
        val list = Screen.semanticsRoots().flatMap { walk(it) }.last {
            it.config.getOrNull(SemanticsActions.ScrollToIndex) != null &&
                it.config.getOrNull(SemanticsProperties.VerticalScrollAxisRange) != null
        }
        // An index past the list's end makes the action fail; runCatching turns that into false,
        // which ends the loop in textsOfTopList.
        val scrolled = runCatching { list.config[SemanticsActions.ScrollToIndex].action!!.invoke(index) }.isSuccess
        Screen.idle()
        return scrolled
    }

    /** Scrolls the detail back to its header and taps its back arrow. */
    private fun back() {
        // Index 0 brings the header, and with it the back arrow, back into composition.
        scrollTopListTo(0)
        fun walk(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { walk(it) }
        // last picks the arrow of the topmost screen, so with two mangas stacked only the upper
        // one closes.
        var node: SemanticsNode? = Screen.semanticsRoots().flatMap { walk(it) }
            .last { it.config.getOrNull(SemanticsProperties.ContentDescription)?.contains("Back") == true }
        // The description sits on the icon, which need not hold the click, so the nearest
        // clickable ancestor is used; if none exists, the !! fails the test.
        while (node != null && node.config.getOrNull(SemanticsActions.OnClick) == null) node = node.parent
        node!!.config[SemanticsActions.OnClick].action!!.invoke()
        Screen.idle()
    }

    /** Every text of the top list, scrolled through from its start. */
    private fun textsOfTopList(): Set<String> {
        val texts = mutableSetOf<String>()
        var index = 0
        // Indexes 0, 1, 2 and on are tried until one fails; the set merges texts repeated across
        // overlapping scroll positions and windows.
        while (scrollTopListTo(index++)) texts += Screen.texts()
        return texts
    }

    @Test
    fun readingToTheLastPageWritesTheChapterAsRead() {
        readChapterOneFromTheDetail()
        // No entry exists before reading, so any entry found later must come from the reader.
        assertTrue(server.data.entries(5101).none { it.mediaId == 30001 })
        // Scrolls the reader, the top list, to index 2; the test then waits for chapter 1 to be
        // recorded with progress 1 and status CURRENT.
        scrollTopListTo(2)
        Screen.waitFor { server.data.entries(5101).any { it.mediaId == 30001 && it.progress == 1 && it.status == "CURRENT" } }
    }
}
