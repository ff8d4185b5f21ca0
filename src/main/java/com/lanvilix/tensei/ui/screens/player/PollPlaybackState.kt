/*
 * Polls the ExoPlayer every 500 ms until its coroutine is cancelled, copying position, duration
 * and buffered position into Compose state for the seek bar. It also tracks the highest buffered
 * position seen and records the episode length in seconds once.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

suspend fun pollPlaybackState(
    exoPlayer: ExoPlayer,
    isDragging: androidx.compose.runtime.MutableState<Boolean>,
    isManuallySeeking: androidx.compose.runtime.MutableState<Boolean>,
    currentPosition: androidx.compose.runtime.MutableLongState,
    duration: androidx.compose.runtime.MutableLongState,
    bufferedPosition: androidx.compose.runtime.MutableLongState,
    maxBufferedPosition: androidx.compose.runtime.MutableLongState,
    sliderValue: androidx.compose.runtime.MutableFloatState,
    actualEpisodeLength: androidx.compose.runtime.MutableState<Int?>
) {
    while (true) {
        delay(500.milliseconds)
        if (!isDragging.value && !isManuallySeeking.value) {
            // Only update positions while the user is not dragging or manually seeking
            currentPosition.longValue = exoPlayer.currentPosition
            duration.longValue = exoPlayer.duration
            bufferedPosition.longValue = exoPlayer.bufferedPosition

            // Keeps the maximum, so this value never drops when the player's buffered position
            // falls back, for example after a seek.
            maxBufferedPosition.longValue = maxOf(maxBufferedPosition.longValue, bufferedPosition.longValue)

            if (duration.longValue > 0) {
                sliderValue.floatValue = currentPosition.longValue.toFloat()
                // Durations of 60000 ms or less are skipped and the length is set only while still
                // null; for example, 1425000 ms stores 1425.
                if (actualEpisodeLength.value == null && duration.longValue > 60000L && exoPlayer.playbackState == Player.STATE_READY) {
                    actualEpisodeLength.value = (duration.longValue / 1000).toInt()
                }
            }
        }
    }
}
