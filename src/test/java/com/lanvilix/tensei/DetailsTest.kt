package com.lanvilix.tensei

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import com.lanvilix.tensei.data.models.AnimeRelation
import com.lanvilix.tensei.data.models.DetailedAnimeData
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.data.models.MangaMedia
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.HttpURLConnection
import java.net.URL

/** The anime detail page, the overlays it opens and their back history. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class DetailsTest {
    @get:Rule
    val standIns = StandIns()
    private val server get() = standIns.server
    /**
     * Set by launch or directly by a test; viewModel must not be read before that.
     */
    private lateinit var activity: MainActivity
    /**
     * Looked up from the current activity on each read, so it follows whichever activity the test
     * built last.
     */
    private val viewModel get() = ViewModelProvider(activity)[MainViewModel::class.java]

    private fun launch(vararg extras: Pair<String, Any>) {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        // Int values go in as Int extras and everything else is cast to String, so any other type
        // throws ClassCastException.
        extras.forEach { (name, value) -> if (value is Int) intent.putExtra(name, value) else intent.putExtra(name, value as String) }
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun back(expected: String) {
        // Waits until expected is on screen again, so each step back is confirmed before the next.
        activity.onBackPressedDispatcher.onBackPressed()
        Screen.waitFor { expected in Screen.texts() }
    }

    @Test
    fun aWidgetRowOpensTheAnimeWithCastStaffRelationsAndRecommendations() {
        launch("widget_anime_id" to 9001)
        Screen.waitFor { "Hoshizora no Kaitouran" in Screen.texts() && "Studio Hoshikuzu" in Screen.texts() }
        assertTrue("Starlit Phantom Thief" in Screen.texts())
        listOf("TV", "Rin Amagiri", "Haruto Inase", "Director", "Side story", "Kaze Yomi no Shounen", "Tetsu no Hanazono")
            .forEach(Screen::scrollTo)
    }

    @Test
    fun aNotificationOpensItsAnime() {
        // The notification extra carries the id as a String, unlike the widget's Int.
        launch("notification_anime" to "9002")
        Screen.waitFor { "Kagami Machi Monogatari" in Screen.texts() }
    }

    @Test
    fun castCharacterAndItsMediaOpenInTurnAndBackWalksTheHistory() {
        launch("widget_anime_id" to 9001)
        Screen.waitFor { "Hoshizora no Kaitouran" in Screen.texts() }
        // View All sits below the fold, so it is scrolled into view before the click.
        Screen.scrollTo("View All")
        Screen.click("View All")
        Screen.waitFor { "Kou Sakuma" in Screen.texts() && "Rin Amagiri" in Screen.texts() }
        Screen.click("Rin Amagiri")
        Screen.waitFor { "The phantom thief of starlight." in Screen.texts() && "The Boy Who Reads the Wind" in Screen.texts() }
        Screen.click("The Boy Who Reads the Wind")
        Screen.waitFor { "Kaze Yomi no Shounen" in Screen.texts() && "MOVIE" in Screen.texts() }
        // Back unwinds in reverse: media to character, character to the cast list, cast list to
        // the detail page; the final press closes the detail page.
        back("The phantom thief of starlight.")
        back("Kou Sakuma")
        back("Hoshizora no Kaitouran")
        activity.onBackPressedDispatcher.onBackPressed()
        Screen.waitFor { "Hoshizora no Kaitouran" !in Screen.texts() }
    }

    @Test
    fun listButtonSignedOutKeepsTheStatusOnTheDevice() {
        launch("widget_anime_id" to 9001)
        Screen.waitFor { "Add to List" in Screen.texts() }
        Screen.click("Add to List")
        Screen.click("Planning")
        Screen.waitFor { "Change" in Screen.texts() }
        // Signed out, the chosen status is held in the view model's localAnimeStatus under id
        // 9001.
        assertEquals("PLANNING", viewModel.localAnimeStatus.value[9001]?.status)
        Screen.click("Change")
        Screen.click("Remove")
        Screen.waitFor { "Add to List" in Screen.texts() }
        assertTrue(viewModel.localAnimeStatus.value.isEmpty())
    }

    @Test
    fun relationsOfMangaFormatsOrNoFormatGoToTheMangaPathOthersOpenAsAnime() {
        launch()
        Screen.idle()
        // The detail is fetched from the server first, so the dialog's ExploreAnime carries its
        // real fields.
        val anime = runBlocking { viewModel.fetchDetailedAnimeData(9001)!! }
        val dialog = OverlayState.ExploreAnimeDialog(
            ExploreAnime(anime.id, anime.title, anime.titleEnglish, anime.cover, anime.banner,
                anime.episodes, anime.latestEpisode, anime.averageScore, anime.genres, anime.year, anime.format),
            null, false,
        )
        val overlayState = mutableStateOf<OverlayState>(dialog)
        val opened = mutableListOf<MangaMedia>()
        fun tap(format: String?, id: Int, scope: CoroutineScope) = onOverlayRelationClick(
            { opened += it }, scope, activity, mutableStateOf(true), viewModel, dialog, overlayState,
            AnimeRelation(id, "Related", "", 3, 70, format, "ADAPTATION"),
        )
        // A MANGA format and a null format both go to the opened callback and leave the overlay
        // unchanged.
        runBlocking {
            tap("MANGA", 31, this)
            tap(null, 32, this)
        }
        assertEquals(listOf(31, 32), opened.map { it.id })
        assertEquals(dialog, overlayState.value)
        // MOVIE replaces the overlay with a new dialog that records the old one. hop.back()
        // returns to it, and the first dialog's back() gives None.
        runBlocking { tap("MOVIE", 9005, this) }
        val hop = overlayState.value as OverlayState.ExploreAnimeDialog
        assertEquals(listOf(dialog), hop.previousStates)
        assertEquals(dialog.anime, hop.firstAnime)
        assertEquals(dialog, hop.back())
        assertEquals(OverlayState.None, dialog.back())
    }

    @Test
    fun aMyAnimeListIdFindsItsAnimeAndAnUnknownOneGivesNone() {
        launch()
        Screen.idle()
        val state = mutableStateOf<DetailedAnimeData?>(null)
        // The server maps 49002 to anime 9002; 12345 has no match and sets the state back to null.
        runBlocking { showDetailedAnimeFromMal(viewModel, 49002, state) }
        assertEquals(9002, state.value?.id)
        runBlocking { showDetailedAnimeFromMal(viewModel, 12345, state) }
        assertNull(state.value)
        assertFalse(runBlocking { viewModel.fetchDetailedAnimeData(1) } != null)
    }

    @Test
    fun rateSavesTheScoreOfAListedAnimeToTheAccount() {
        // Signs in by opening the redirect URL the server returns as a VIEW intent to
        // MainActivity.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(signInRedirect("Mirei")), RuntimeEnvironment.getApplication(), MainActivity::class.java)
        activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        Screen.waitFor { "Kagami Machi Monogatari" in Screen.texts() }
        // Setting the pending notification anime opens its detail page, as a notification does.
        viewModel.pendingNotificationAnime.value = "9002"
        Screen.waitFor { "Rate" in Screen.texts() }
        Screen.click("Rate")
        // Walks every semantics tree level by level; ifEmpty returns null once a level has no
        // children, which ends the sequence.
        val slider = Screen.semanticsRoots().flatMap { root -> generateSequence(listOf(root)) { it.flatMap { n -> n.children }.ifEmpty { null } }.flatten() }
            .first { it.config.getOrNull(SemanticsActions.SetProgress) != null }
        slider.config[SemanticsActions.SetProgress].action!!.invoke(7f)
        Screen.click("Save Rating")
        // Passes once the server's entries under 5101 hold score 7.0 for anime 9002, so the rating
        // reached the account.
        Screen.waitFor { server.data.entries(5101).first { it.mediaId == 9002 }.score == 7.0 }
    }

    private fun signInRedirect(login: String): String {
        val connection = URL(server.baseUrl + "/anilist/api/v2/oauth/authorize?client_id=x&response_type=token&login=$login")
            .openConnection() as HttpURLConnection
        // Redirects are not followed, so the Location header of the authorize response itself is
        // read.
        connection.instanceFollowRedirects = false
        return connection.getHeaderField("Location")
    }
}
