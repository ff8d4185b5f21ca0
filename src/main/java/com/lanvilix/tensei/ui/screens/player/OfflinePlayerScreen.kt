/*
 * Plays a downloaded file in an ExoPlayer that a DisposableEffect builds at the saved position
 * and, after saving position and length, releases when the file changes or the screen leaves. A
 * loop copies the player's position, length and play state into remembered state holders every 500
 * ms. The drawing code, the gesture handler objects and the accessors at the end read and write
 * those same holders. The first positive length is kept once, which starts the skip-time lookup
 * whose result picks the Skip Intro or Skip Outro button. seekBy moves the player by a relative
 * amount, updates the holders at once and shows a brief indicator.
 */
package com.lanvilix.tensei.ui.screens.player

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.api.AnimeSkipService
import com.lanvilix.tensei.data.models.EpisodeTimestamps
import com.lanvilix.tensei.download.EpisodeDownloadManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.io.File

/**
 * Plays a downloaded episode from its file: the left half toggles the controls (a double tap goes back 10 s) and
 * swipes brightness, the right half swipes the volume (Settings' swipe options decide which side does which),
 * the bar seeks by tap or drag, and Skip Intro / Skip Outro show from the skip times found for the episode's
 * length. Leaving keeps the position for the Downloads tab.
 */
@Composable
fun OfflinePlayerScreen(download: EpisodeDownloadManager.DownloadInfo, viewModel: MainViewModel, title: String, onClose: () -> Unit) {
    // The cast gives null when the context is not an Activity; brightness then starts at the 0.5
    // default and the swipe handlers receive a null activity.
    val context = LocalContext.current
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    val manager = viewModel.episodeDownloadManager
    // The player lives in state rather than in a plain remember, so the polling effect and the
    // AndroidView update block rerun when it is created or cleared.
    val exoPlayer = remember { mutableStateOf<ExoPlayer?>(null) }
    val currentPosition = remember { mutableLongStateOf(0L) }
    val duration = remember { mutableLongStateOf(0L) }
    val sliderValue = remember { mutableFloatStateOf(0f) }
    // Starts true to match playWhenReady = true, which is set when the player is built.
    val isPlaying = remember { mutableStateOf(true) }
    val isDragging = remember { mutableStateOf(false) }
    val wasPlayingBeforeScrub = remember { mutableStateOf(false) }
    val showControls = remember { mutableStateOf(true) }
    val lastLeftTapTime = remember { mutableLongStateOf(0L) }
    val skipIndicatorText = remember { mutableStateOf("") }
    val skipIsForward = remember { mutableStateOf(false) }
    val showSkipIndicator = remember { mutableStateOf(false) }
    val skipResetJob = remember { mutableStateOf<Job?>(null) }
    // A window that follows the system brightness reports a negative value, and `takeIf { it > 0f
    // }` also drops 0, so both fall back to 0.5; for example -1 becomes 0.5.
    val currentBrightness = remember { mutableFloatStateOf(activity?.window?.attributes?.screenBrightness?.takeIf { it > 0f } ?: 0.5f) }
    val playerVolume = remember { mutableFloatStateOf(1f) }
    val showBrightnessOverlay = remember { mutableStateOf(false) }
    val showVolumeOverlay = remember { mutableStateOf(false) }
    // Null means the length is not yet known. It is written only once, so the lookup effect keyed
    // on it runs once per screen.
    val actualEpisodeLength = remember { mutableStateOf<Long?>(null) }
    val episodeTimestamps = remember { mutableStateOf<EpisodeTimestamps?>(null) }
    val swipeSwap by viewModel.swipeSwap.collectAsState()
    val swipeBrightness by viewModel.swipeBrightness.collectAsState()
    val swipeVolume by viewModel.swipeVolume.collectAsState()

    // Keyed on the file path, so a different file disposes the old player (saving its place)
    // before a new one starts at the position the manager stored for this download.
    DisposableEffect(download.filePath) {
        val player = ExoPlayer.Builder(context).build()
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(File(download.filePath))), manager.playbackPosition(download))
        player.prepare()
        player.playWhenReady = true
        exoPlayer.value = player
        onDispose {
            // Position and length are read while the player is still alive. Clearing the holder
            // afterwards restarts the polling effect with no player, and that effect returns at
            // once.
            manager.savePlayback(download, player.currentPosition, player.duration)
            player.release()
            exoPlayer.value = null
        }
    }
    // The loop restarts whenever the player instance changes, and is cancelled with the old key,
    // so it never polls a released player.
    LaunchedEffect(exoPlayer.value) {
        val player = exoPlayer.value ?: return@LaunchedEffect
        while (true) {
            // While the bar is being dragged, the scrub handler owns currentPosition and
            // sliderValue; updating them here would make the bar jump back to the playing
            // position.
            if (!isDragging.value) {
                currentPosition.longValue = player.currentPosition
                sliderValue.floatValue = player.currentPosition.toFloat()
            }
            // The length is not positive until the media has been prepared, so 0 stays in the
            // holder until then and the bar shows no progress.
            if (player.duration > 0) {
                duration.longValue = player.duration
                // Only the first positive length is kept, so later updates to the same value do
                // not restart the lookup effect.
                if (actualEpisodeLength.value == null) actualEpisodeLength.value = player.duration
            }
            // This follows playWhenReady rather than actual playback, so the button keeps showing
            // Pause while the player buffers.
            isPlaying.value = player.playWhenReady
            delay(500)
        }
    }
    // The effect also runs once with null at first composition, and the guard makes that run do
    // nothing; the later run passes the holders so the result can land in episodeTimestamps.
    LaunchedEffect(actualEpisodeLength.value) {
        if (actualEpisodeLength.value != null) fetchEpisodeTimestamps(download, AnimeSkipService(), actualEpisodeLength, episodeTimestamps)
    }
    // System back closes the screen just like the Back icon; saving happens in the player's
    // onDispose, not here.
    BackHandler(onBack = onClose)

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // The built-in controller is off because this screen draws its own controls. The update
        // block reads exoPlayer.value, so the view is given the new player, or null, whenever the
        // holder changes.
        AndroidView({ PlayerView(it).apply { useController = false } }, Modifier.fillMaxSize()) { it.player = exoPlayer.value }
        // Two equal halves take the gestures. The left half gets `!swipeSwap` and the right half
        // gets `swipeSwap`, so the one setting swaps which side controls which.
        Row(Modifier.fillMaxSize()) {
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .pointerInput(Unit, TapGestureHandler(lastLeftTapTime, scope, exoPlayer, skipIndicatorText, skipIsForward, showSkipIndicator, currentPosition, sliderValue, skipResetJob, showControls))
                    .pointerInput(swipeSwap, swipeBrightness, swipeVolume) {
                        // Keyed on all three swipe settings, so changing one restarts detection
                        // with a fresh handler. `with(...) { invoke() }` runs the handler's
                        // PointerInputScope extension inside this block's scope.
                        with(SwipeGestureHandler(!swipeSwap, swipeBrightness, swipeVolume, activity, scope, currentBrightness, showBrightnessOverlay, playerVolume, exoPlayer, showVolumeOverlay)) { invoke() }
                    }
            )
            // This half has a tap detector with an empty action, so taps on it do nothing, but its
            // swipes still go to the shared handler.
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .pointerInput(Unit, OfflineScreenRightHalfTapNoOp)
                    .pointerInput(swipeSwap, swipeBrightness, swipeVolume) {
                        with(SwipeGestureHandler(swipeSwap, swipeBrightness, swipeVolume, activity, scope, currentBrightness, showBrightnessOverlay, playerVolume, exoPlayer, showVolumeOverlay)) { invoke() }
                    }
            )
        }
        // Only one message shows at a time: the skip indicator wins over brightness, and
        // brightness wins over volume.
        val overlay = when {
            showSkipIndicator.value -> skipIndicatorText.value
            // Converts the 0 to 1 fraction to a percentage by truncating, so 0.456 shows as
            // "Brightness 45%".
            showBrightnessOverlay.value -> "Brightness ${(getBrightness(currentBrightness) * 100).toInt()}%"
            showVolumeOverlay.value -> "Volume ${(getPlayerVolume(playerVolume) * 100).toInt()}%"
            else -> null
        }
        if (overlay != null) Text(overlay, Modifier.align(Alignment.Center).background(Color.Black.copy(alpha = 0.6f)).padding(12.dp), color = Color.White)
        val timestamps = episodeTimestamps.value
        // The skip times are compared in whole seconds. For example, 179,800 ms becomes 179.
        val positionSec = currentPosition.longValue / 1000
        val skipTo = when {
            // The intro range is half-open. With introStart 90 and introEnd 180, the button shows
            // from 90 s through 179 s and seeks to 180,000 ms. The intro is tested first, so it
            // wins if the two ranges overlap.
            timestamps?.introStart != null && timestamps.introEnd != null && positionSec in timestamps.introStart until timestamps.introEnd ->
                "Skip Intro" to timestamps.introEnd * 1000L
            // The outro runs from creditsStart to the end and needs a known length; pressing the
            // button seeks to the full duration, which is the end of the file.
            timestamps?.creditsStart != null && positionSec >= timestamps.creditsStart && duration.longValue > 0 ->
                "Skip Outro" to duration.longValue
            else -> null
        }
        if (skipTo != null) {
            // The 72 dp bottom padding keeps the button above the seek bar.
            Button(onClick = { exoPlayer.value?.seekTo(skipTo.second) }, modifier = Modifier.align(Alignment.BottomEnd).padding(bottom = 72.dp, end = 16.dp)) { Text(skipTo.first) }
        }
        // The top bar has a tap detector with an empty action, so taps on its empty space stop
        // there instead of reaching the halves beneath.
        if (getShowControls(showControls)) {
            Row(
                Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.5f)).pointerInput(Unit, OfflineScreenTopBarTapNoOp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White) }
                Text("$title · Episode ${download.episode}", color = Color.White)
            }
            // Sets isPlaying at once instead of waiting up to 500 ms for the poll to notice the
            // change.
            IconButton(
                onClick = { exoPlayer.value?.let { it.playWhenReady = !it.playWhenReady; isPlaying.value = it.playWhenReady } },
                modifier = Modifier.align(Alignment.Center),
            ) {
                Icon(if (isPlaying.value) Icons.Default.Pause else Icons.Default.PlayArrow, if (isPlaying.value) "Pause" else "Play", tint = Color.White)
            }
            Column(
                Modifier.align(Alignment.BottomCenter).fillMaxWidth().background(Color.Black.copy(alpha = 0.5f))
                    .pointerInput(Unit, OfflineScreenSeekBarTapNoOp).padding(12.dp),
            ) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(formatTime(currentPosition.longValue), color = Color.White)
                    Text(formatTime(duration.longValue), color = Color.White)
                }
                // Drag and tap detection share the duration and slider holders. The drag handler
                // also sets isDragging, which pauses the poll's writes to the slider.
                Box(
                    Modifier.fillMaxWidth().height(24.dp)
                        .pointerInput(Unit, ScrubDragHandler(isDragging, isPlaying, wasPlayingBeforeScrub, duration, sliderValue, currentPosition, exoPlayer))
                        .pointerInput(Unit, OfflineSeekOnTapHandler(duration, exoPlayer, currentPosition, sliderValue)),
                    contentAlignment = Alignment.Center,
                ) {
                    // Progress comes from sliderValue rather than currentPosition, so the bar
                    // follows a drag. For example, 30,000 of 120,000 ms gives 0.25. A length of 0
                    // gives 0, which avoids dividing by zero.
                    LinearProgressIndicator(
                        progress = { if (duration.longValue > 0) (sliderValue.floatValue / duration.longValue).coerceIn(0f, 1f) else 0f },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        }
    }
}

/**
 * Negative input is clamped to 0 and minutes are not wrapped into hours. For example, 83,500 ms
 * gives "1:23" and 3,725,000 ms gives "62:05".
 */
private fun formatTime(ms: Long): String {
    val seconds = ms.coerceAtLeast(0L) / 1000
    return "%d:%02d".format(seconds / 60, seconds % 60)
}

/** The offline double tap's seek by [millis] (negative goes back), shown as "-10s" until 1 s after the last one. */
internal fun seekBy(
    scope: CoroutineScope,
    exoPlayer: MutableState<ExoPlayer?>,
    skipIndicatorText: MutableState<String>,
    skipIsForward: MutableState<Boolean>,
    showSkipIndicator: MutableState<Boolean>,
    currentPosition: MutableLongState,
    sliderValue: MutableFloatState,
    skipResetJob: MutableState<Job?>,
    millis: Long,
) {
    // Does nothing while no player exists, for example after disposal.
    val player = exoPlayer.value ?: return
    // The target is clamped to the media. An unknown length makes the upper bound Long.MAX_VALUE,
    // so only the lower bound applies. For example, position 4,000 with millis -10,000 clamps to
    // 0.
    val target = (player.currentPosition + millis).coerceIn(0L, player.duration.takeIf { it > 0 } ?: Long.MAX_VALUE)
    player.seekTo(target)
    // Updates the holders now so the time and bar move before the next 500 ms poll.
    currentPosition.longValue = target
    sliderValue.floatValue = target.toFloat()
    skipIsForward.value = millis > 0
    // Seconds are truncated, so -10,000 gives "-10s" and 1,500 gives "+1s"; 0 counts as backward
    // and shows "-0s".
    skipIndicatorText.value = "${if (millis > 0) "+" else "-"}${kotlin.math.abs(millis) / 1000}s"
    showSkipIndicator.value = true
    // Cancelling the previous hide job means quick repeated seeks keep the indicator up until 1 s
    // after the last one.
    skipResetJob.value?.cancel()
    skipResetJob.value = scope.launch {
        delay(1000)
        showSkipIndicator.value = false
    }
}

/**
 * Each accessor only reads or writes the holder's value, with no side effects; the holders are
 * still owned by OfflinePlayerScreen.
 */
internal fun getBrightness(currentBrightness: MutableFloatState) = currentBrightness.floatValue

internal fun setBrightness(currentBrightness: MutableFloatState, value: Float) {
    currentBrightness.floatValue = value
}

internal fun getPlayerVolume(playerVolume: MutableFloatState) = playerVolume.floatValue

internal fun setPlayerVolume(playerVolume: MutableFloatState, value: Float) {
    playerVolume.floatValue = value
}

internal fun getExoPlayer(exoPlayer: MutableState<ExoPlayer?>) = exoPlayer.value

internal fun setShowBrightnessOverlay(showBrightnessOverlay: MutableState<Boolean>, value: Boolean) {
    showBrightnessOverlay.value = value
}

internal fun setShowVolumeOverlay(showVolumeOverlay: MutableState<Boolean>, value: Boolean) {
    showVolumeOverlay.value = value
}

internal fun getLastLeftTapTime(lastLeftTapTime: MutableLongState) = lastLeftTapTime.longValue

internal fun setLastLeftTapTime(lastLeftTapTime: MutableLongState, value: Long) {
    lastLeftTapTime.longValue = value
}

internal fun getShowControls(showControls: MutableState<Boolean>) = showControls.value

internal fun setShowControls(showControls: MutableState<Boolean>, value: Boolean) {
    showControls.value = value
}

/**
 * Stays null until the polling loop sees a positive length.
 */
internal fun getActualEpisodeLength(actualEpisodeLength: MutableState<Long?>) = actualEpisodeLength.value

internal fun setEpisodeTimestamps(episodeTimestamps: MutableState<EpisodeTimestamps?>, value: EpisodeTimestamps) {
    episodeTimestamps.value = value
}
