/*
 * Polls the player once a second, after a first one-second wait, and reports playback as a whole
 * percentage until hasTriggeredProgressUpdate becomes true.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

suspend fun reportPlaybackProgress(
    exoPlayer: ExoPlayer,
    onProgressUpdate: (Int) -> Unit,
    hasTriggeredProgressUpdate: MutableState<Boolean>
) {
    if (hasTriggeredProgressUpdate.value) return

    delay(1000.milliseconds)
    while (true) {
        if (exoPlayer.playbackState == Player.STATE_READY && exoPlayer.duration > 0) {
            // Truncates toward zero: 90,500 ms of a 1,440,000 ms episode is 6.28%, which is
            // reported as 6.
            val progress = ((exoPlayer.currentPosition.toFloat() / exoPlayer.duration) * 100).toInt()
            onProgressUpdate(progress)
        }
        // Checked after each report, so the tick that finds the flag set still reports before the
        // loop ends.
        if (hasTriggeredProgressUpdate.value) return
        delay(1000.milliseconds)
    }
}
