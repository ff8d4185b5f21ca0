/*
 * Checks the player's rules one at a time by calling playExtensionVideo, sortSubtitleTracks,
 * PlayerScreenExoPlayerListener.onPlayerError and onWatchProgress directly with hand-built state,
 * then reading that state back. The StandIns rule supplies the server; only the progress test
 * signs in, by following the server's authorize redirect into MainActivity. The retry tests first
 * give the active network the internet capability, and each ExoPlayer they build is released
 * before the test ends. Most arguments are fresh states that nothing reads again; only the ones
 * passed to assertions are kept in variables.
 */
package com.lanvilix.tensei

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.data.models.ServerInfo
import com.lanvilix.tensei.stubs.extension.StandInAnimeSource
import com.lanvilix.tensei.ui.screens.player.PlayerScreenExoPlayerListener
import com.lanvilix.tensei.ui.screens.player.sortSubtitleTracks
import eu.kanade.tachiyomi.animesource.AnimeCatalogueSource
import eu.kanade.tachiyomi.animesource.model.Hoster
import eu.kanade.tachiyomi.animesource.model.SEpisode
import eu.kanade.tachiyomi.animesource.model.Track
import eu.kanade.tachiyomi.animesource.model.Video
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** The player's rules: dub detection, subtitle order, auto-retry of the next server and progress at the tracking percentage. */
@RunWith(RobolectricTestRunner::class)
class PlayerRulesTest {
    @get:Rule
    val standIns = StandIns()
    /**
     * A getter, so each use reads the rule's server as it is at that moment.
     */
    private val server get() = standIns.server
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun aDubbedStreamIsDetectedAndTakesTheSubtitlesOfTheSubbedVariant() {
        val source = StandInAnimeSource()
        val episode = SEpisode("/video/9001/2", "Episode 2", 2f)
        // The dub hoster's own videos; the result below points at the first of them.
        val dubVideos = runBlocking { source.getVideoList(Hoster("/video/9001/2/Dub", "Dub")) }
        val result = MainViewModel.ExtensionStreamResult(
            dubVideos[0].videoUrl, "", dubVideos[0].videoTitle, dubVideos, listOf(Hoster("/video/9001/2/Dub", "Dub")),
            source, episode, null, null, null,
        )
        val model = MainViewModel().apply { init(app, false) }
        val tracks = mutableStateOf(emptyList<Track>())
        val subtitleUrl = mutableStateOf<String?>(null)
        val audioType = mutableStateOf<String?>(null)
        // Only tracks, subtitleUrl and audioType are kept to be read afterwards. runBlocking
        // returns only after the call and every coroutine it launched in this scope have finished.
        fun play(result: MainViewModel.ExtensionStreamResult) = runBlocking {
            playExtensionVideo(
                model, this, mutableStateOf(null), mutableIntStateOf(2), mutableStateOf(null), mutableStateOf(null),
                mutableStateOf(null), tracks, subtitleUrl, mutableStateOf(""), mutableStateOf(null), audioType,
                mutableStateOf(null), mutableStateOf("English"), mutableStateOf(null), mutableStateOf(emptyList()),
                mutableStateOf(null), mutableIntStateOf(0), mutableStateOf(false), mutableStateOf(null), mutableStateOf(null),
                mutableStateOf(emptyList()), mutableStateOf(false), result, 0,
            )
        }
        play(result)
        // The stream is marked as dub, its subtitles are taken from the subbed variant in the
        // order asserted, and the first track is selected.
        assertEquals("dub", audioType.value)
        assertEquals(listOf("Spanish", "English"), tracks.value.map { it.lang })
        assertEquals(tracks.value[0].url, subtitleUrl.value)
        // A source that fails to list the episode's videos leaves the dub without subtitles, and the player playing.
        play(result.copy(source = object : AnimeCatalogueSource by source {
            override suspend fun getVideoList(episode: SEpisode): List<Video> = throw IOException("offline")
        }))
        // The failure does not escape play, and the tracks from the first play are cleared instead
        // of being kept.
        assertEquals(emptyList<Track>(), tracks.value)
    }

    @Test
    fun subtitlesInThePreferredLanguageComeFirstOthersKeepTheirOrder() {
        // Four tracks whose URLs are built from their names.
        val tracks = listOf("Spanish", "English (CC)", "German", "english").map { Track("https://x/$it.vtt", it) }
        // Both "English (CC)" and "english" count as English and move to the front in their given
        // order; Spanish and German follow as given.
        assertEquals(listOf("English (CC)", "english", "Spanish", "German"), sortSubtitleTracks(tracks, "English").map { it.lang })
    }

    private fun online() {
        // Robolectric's connectivity shadow lets the test set the active network's capabilities,
        // so the retry tests run as if connected.
        val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(connectivity).setNetworkCapabilities(
            connectivity.activeNetwork,
            ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) },
        )
    }

    @Test
    fun aSecondSeekRetryOfAClippedStreamRestartsWhereTheUserWas() {
        online()
        val player = ExoPlayer.Builder(app).build()
        // The item already starts 60 s in, as a first seek retry leaves it.
        player.setMediaItem(MediaItem.Builder().setUri("https://x/episode.mp4").setClipStartPositionMs(60_000).build())
        // Shorthand for the many Boolean states the listener takes.
        val state = { value: Boolean -> mutableStateOf(value) }
        // 30 s into the item that the first retry clipped at 60 s.
        PlayerScreenExoPlayerListener(
            state(false), state(false), state(false), mutableStateOf(emptyList()), "https://x/episode.mp4", false, null,
            player, {}, emptyList(), mutableSetOf(), "HD-1 Sub", null, null, state(false), state(false), app, state(false), state(false),
            mutableStateOf(null), state(false), mutableIntStateOf(1), mutableLongStateOf(30_000L), mutableStateOf(null), state(true), null,
            9001, 1, false, null, false, mutableStateOf(null), mutableLongStateOf(0L),
        ).onPlayerError(PlaybackException("failed", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED))
        // The new clip start adds the position to the old start: 60 000 + 30 000 = 90 000 ms,
        // where the user was in the whole episode.
        assertEquals(90_000L, player.currentMediaItem!!.clippingConfiguration.startPositionMs)
        player.release()
    }

    @Test
    fun aFailedServerIsRetriedWithTheNextOneOfItsCategoryUntilAllAreTried() {
        online()
        // Sub and Dub servers are interleaved, so the next server of a category is not simply the
        // next one in the list.
        val servers = listOf("HD-1 Sub", "HD-1 Dub", "HD-2 Dub", "HD-2 Sub").map { ServerInfo(it, "https://x/$it.m3u8", emptyList()) }
        val pending = mutableStateOf<String?>(null)
        // Shared across every fail call, so servers tried earlier are skipped later.
        val tried = mutableSetOf<String>()
        val player = ExoPlayer.Builder(app).build()
        // A new listener for the server now playing reports an HTTP failure, and the server it
        // picks next is read from pending.
        fun fail(current: String) {
            val state = { value: Boolean -> mutableStateOf(value) }
            PlayerScreenExoPlayerListener(
                state(false), state(false), state(false), mutableStateOf(emptyList()), "https://x/$current.m3u8", false, null,
                player, {}, servers, tried, current, null, null, state(false), state(false), app, state(false), state(false),
                mutableStateOf(null), state(false), mutableIntStateOf(0), mutableLongStateOf(0L), pending, state(true), null,
                9001, 1, false, null, false, mutableStateOf(null), mutableLongStateOf(0L),
            ).onPlayerError(PlaybackException("failed", null, PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS))
        }
        fail("HD-1 Dub")
        // HD-1 Dub fails, so the other dub, HD-2 Dub, is chosen.
        assertEquals("HD-2 Dub", pending.value)
        fail("HD-2 Dub")
        // With both dubs tried, the listener moves on to the first untried Sub server.
        assertEquals("HD-1 Sub", pending.value)
        fail("HD-1 Sub")
        assertEquals("HD-2 Sub", pending.value)
        // Cleared so that a null afterwards means nothing new was chosen, not a value left from
        // the previous step.
        pending.value = null
        fail("HD-2 Sub")
        assertEquals(null, pending.value)
        player.release()
    }

    @Test
    fun progressIsWrittenOnceWhenTheTrackingPercentageIsReached() {
        // Redirects are not followed, so the Location header can be opened by the app as the
        // intent of a VIEW action.
        val redirect = (URL(server.baseUrl + "/anilist/api/v2/oauth/authorize?client_id=x&response_type=token&login=Mirei")
            .openConnection() as HttpURLConnection).apply { instanceFollowRedirects = false }.getHeaderField("Location")
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(redirect), app, MainActivity::class.java)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // This title appearing shows that the signed-in lists have loaded.
        Screen.waitFor { "Kagami Machi Monogatari" in Screen.texts() }
        val model = ViewModelProvider(activity)[MainViewModel::class.java]
        // Taken from the loaded lists so the call gets the same object the app holds.
        val anime = model.animeLists.value.values.flatten().first { it.id == 9002 }
        val episode = mutableIntStateOf(9)
        val saved = mutableStateOf(false)
        val progress = { percent: Int ->
            runBlocking {
                onWatchProgress(
                    model, anime, 24, episode, mutableStateOf(true), this, mutableStateOf<AnimeMedia?>(anime), mutableMapOf(),
                    mutableStateOf(null), mutableStateOf(null), saved, percent,
                )
            }
        }
        // 79 % is below the threshold: nothing is saved.
        progress(79)
        Screen.idle()
        assertFalse(saved.value)
        progress(80)
        // At 80 % episode 9 is written to the server.
        Screen.waitFor { server.data.entries(5101).first { it.mediaId == 9002 }.progress == 9 }
        // The episode moves to 10 while the saved flag from the write at 80 % remains set, so a
        // second write would show as 10.
        episode.intValue = 10
        progress(95)
        Screen.idle()
        // Gives any second write time to arrive before checking that the progress is still 9.
        Thread.sleep(300)
        Screen.idle()
        assertEquals(9, server.data.entries(5101).first { it.mediaId == 9002 }.progress)
    }
}
