package com.lanvilix.tensei

import android.content.Intent
import com.lanvilix.tensei.stubs.StubServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The anime detail page, the overlays it opens and their back history. */
@RunWith(RobolectricTestRunner::class)
class DetailsTest {
    private lateinit var server: StubServer

    @Before
    fun startStandIns() {
        server = StubServer.start()
        System.setProperty("tensei.endpoints", server.baseUrl)
    }

    @After
    fun stopStandIns() {
        server.stop()
        System.clearProperty("tensei.endpoints")
    }

    private fun launch(vararg extras: Pair<String, Any>) {
        val intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        extras.forEach { (name, value) -> if (value is Int) intent.putExtra(name, value) else intent.putExtra(name, value as String) }
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()
    }

    @Test
    fun aWidgetRowOpensTheAnimeWithCastStaffRelationsAndRecommendations() {
        launch("widget_anime_id" to 9001)
        Screen.waitFor { "Hoshizora no Kaitouran" in Screen.texts() && "Studio Hoshikuzu" in Screen.texts() }
        assertTrue("Starlit Phantom Thief" in Screen.texts())
        listOf("TV", "Rin Amagiri", "Haruto Inase", "Director", "Side story", "Kaze Yomi no Shounen", "Tetsu no Hanazono")
            .forEach(Screen::scrollTo)
    }
}
