package com.lanvilix.tensei

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import com.lanvilix.tensei.stream.PlayerActivity
import com.lanvilix.tensei.stream.PlayerData
import com.lanvilix.tensei.stubs.StubServer
import com.lanvilix.tensei.viewmodel.playEpisodeWithExtension
import kotlinx.coroutines.runBlocking
import com.lanvilix.tensei.stubs.extension.StandInAnimeSource
import com.lanvilix.tensei.stubs.magnet.StandInMagnetProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * The README's start command, not a test (the default test run leaves it out): starts the stand-ins of stubs/,
 * points the app at them, lets Robolectric create TenseiApplication and MainActivity, prints the screen's texts and
 * writes a screenshot where native graphics run.
 *
 * -Dtensei.uri=URI hands the activity a data URI as a browser would; a URI that starts with "/" is first opened on
 * the stand-ins like a browser (a sign-in page) and the address it redirects to is handed on.
 * -Dtensei.extra=name=value[,name=value] adds intent extras as a launcher, widget or notification would; a number
 * is passed as an Int unless written in double quotes.
 * -Dtensei.extension=true installs the stand-in anime extension and makes it the default.
 * -Dtensei.magnet=true installs the stand-in magnet provider and makes "magnet" the stream method.
 * -Dtensei.taps=Text[,Text] taps each text on screen in turn, as a finger would, once the app has settled; <back>
 * presses the system back button.
 * -Dtensei.widget=true also does the launcher's part for the airing-schedule widget (WidgetHost) and prints its texts.
 * -Dtensei.activity=NAME starts the app's activity NAME (e.g. stream.PlayerActivity) instead of MainActivity, with
 * the same extras; PlayerActivity is first handed the default extension's videos of the first anime's episode 1.
 */
@RunWith(TenseiTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = StubServer.start()
        System.setProperty("tensei.endpoints", server.baseUrl)
        if (System.getProperty("tensei.extension") == "true") StandInAnimeSource.install(RuntimeEnvironment.getApplication(), asDefault = true)
        val magnet = System.getProperty("tensei.magnet") == "true"
        if (magnet) {
            StandInMagnetProvider.install(RuntimeEnvironment.getApplication(), server)
            RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString("stream_method", "magnet").apply()
        }
        val activityClass = System.getProperty("tensei.activity")?.takeIf { it.isNotBlank() }
            ?.let { Class.forName("com.lanvilix.tensei.$it").asSubclass(Activity::class.java) } ?: MainActivity::class.java
        if (activityClass == PlayerActivity::class.java) handEpisodeToPlayer()
        val intent = Intent(RuntimeEnvironment.getApplication(), activityClass)
        System.getProperty("tensei.uri")?.takeIf { it.isNotBlank() }?.let { uri ->
            intent.action = Intent.ACTION_VIEW
            intent.data = Uri.parse(if (uri.startsWith("/")) browse(server.baseUrl + uri) else uri)
        }
        System.getProperty("tensei.extra")?.split(',')?.filter { '=' in it }?.forEach {
            val (name, value) = it.split('=', limit = 2)
            when {
                value.length > 1 && value.startsWith('"') && value.endsWith('"') -> intent.putExtra(name, value.trim('"'))
                value.toIntOrNull() != null -> intent.putExtra(name, value.toInt())
                value == "true" || value == "false" -> intent.putExtra(name, value.toBoolean())
                else -> intent.putExtra(name, value)
            }
        }
        val activity = Robolectric.buildActivity(activityClass, intent).setup().get()
        repeat(50) { Screen.idle(); Thread.sleep(40) }
        System.getProperty("tensei.taps")?.split(',')?.filter { it.isNotBlank() }?.forEach { text ->
            println("== Tapping \"$text\"")
            if (text == "<back>") (activity as ComponentActivity).onBackPressedDispatcher.onBackPressed() else Screen.tap(text)
            // A torrent downloads on the engine's threads meanwhile, so the app's clock runs with the real one.
            repeat(if (magnet) 500 else 25) {
                Screen.idle()
                if (magnet) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
                Thread.sleep(40)
            }
        }
        println("== Tensei is showing:")
        Screen.texts().forEach { println("  $it") }
        if (System.getProperty("tensei.widget") == "true") {
            println("== The airing-schedule widget shows:")
            WidgetHost.texts(WidgetHost.show(activity.applicationContext)).forEach { println("  $it") }
        }
        val png = File(System.getProperty("tensei.screenshot", "target/tensei-screen.png")).absoluteFile
        if (System.getProperty("robolectric.graphicsMode") == "NATIVE") {
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== Screenshot: $png")
        } else {
            println("== No screenshot: native graphics run only on Linux x86_64 (robolectric.graphicsMode=NATIVE)")
        }
        server.stop()
    }

    /** What the app hands PlayerActivity in memory: the videos of episode 1 of the first anime of stubs/data. */
    private fun handEpisodeToPlayer() {
        val model = MainViewModel().apply { init(RuntimeEnvironment.getApplication(), false) }
        val anime = runBlocking { model.repository.fetchMedia(9001) }?.let { MainViewModel.run { it.toAnimeMedia(0, "", 0) } } ?: return
        val result = runBlocking { model.playEpisodeWithExtension(anime, 1, model.defaultExtensionPackage.value) } ?: return
        PlayerData.videos = result.videos
        PlayerData.extensionClient = result.extensionClient
        PlayerData.animeTitle = anime.title
    }

    /** Opens [address] without following redirects and returns where it redirects to, as a browser would go on. */
    private fun browse(address: String): String {
        val connection = URL(address).openConnection() as HttpURLConnection
        connection.instanceFollowRedirects = false
        return connection.getHeaderField("Location").also { connection.disconnect() }
    }
}
