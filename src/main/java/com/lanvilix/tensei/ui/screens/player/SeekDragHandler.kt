/*
 * Lets a horizontal drag scrub the playback position. Drag start marks dragging and manual seeking
 * and records whether playback was running. Drag start and each move only update the slider value
 * and the displayed position, both in milliseconds. Drag end makes the single real seek through
 * seekToPosition. It then starts a job, kept in the shared skipResetJob state, that clears the
 * manual-seek flag after a delay.
 */
package com.lanvilix.tensei.ui.screens.player

import android.util.Log
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

internal class SeekDragHandler(
    private val isDragging: MutableState<Boolean>,
    private val isManuallySeeking: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val wasPlayingBeforeScrub: MutableState<Boolean>,
    private val duration: MutableLongState,
    private val sliderValue: MutableFloatState,
    private val currentPosition: MutableLongState,
    private val scope: CoroutineScope,
    private val bufferedPosition: MutableLongState,
    private val exoPlayer: ExoPlayer,
    private val isTorrentStream: Boolean,
    private val onTorrentSeek: ((Long, Long) -> Unit)?,
    private val maxBufferedPosition: MutableLongState,
    private val hasError: MutableState<Boolean>,
    private val playbackError: MutableState<String?>,
    private val isBuffering: MutableState<Boolean>,
    private val skipResetJob: MutableState<Job?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Positions are scaled by the duration, or by 1000 while the duration is not yet positive.
        // Drag start maps the touch x to a fraction of the width, so x=300 on a 1200 px view with
        // a 60000 ms duration gives 15000. Each move converts the value back to a fraction, adds
        // dragAmount/width and clamps to 0..1, so another 120 px gives 21000. The seek uses the
        // slider value truncated to Long.
        detectHorizontalDragGestures(
            onDragStart = { offset ->
                isDragging.value = true
                isManuallySeeking.value = true
                wasPlayingBeforeScrub.value = isPlaying.value
                sliderValue.floatValue = (offset.x / size.width).coerceIn(0f, 1f) * (duration.longValue.takeIf { it > 0 }?.toFloat() ?: 1000f)
                currentPosition.longValue = sliderValue.floatValue.toLong()
            },
            onDragEnd = {
                isDragging.value = false
                val seekPos = sliderValue.floatValue.toLong()
                Log.d("PlayerScreen", "onDragEnd: seekPos=$seekPos bufferedPos=${bufferedPosition.longValue} duration=${duration.longValue}")
                seekToPosition(
                    exoPlayer = exoPlayer,
                    isTorrentStream = isTorrentStream,
                    onTorrentSeek = onTorrentSeek,
                    bufferedPosition = bufferedPosition,
                    maxBufferedPosition = maxBufferedPosition,
                    isManuallySeeking = isManuallySeeking,
                    hasError = hasError,
                    playbackError = playbackError,
                    isBuffering = isBuffering,
                    positionMs = seekPos
                )
                skipResetJob.value?.cancel()
                skipResetJob.value = scope.launch {
                    // The previous reset job is cancelled just before this, so only the latest
                    // drag end clears the flag.
                    clearManualSeekAfterDelay(isManuallySeeking)
                }
            },
            onHorizontalDrag = { _, dragAmount ->
                sliderValue.floatValue = (sliderValue.floatValue / (duration.longValue.takeIf { it > 0 }?.toFloat() ?: 1000f) + dragAmount / size.width).coerceIn(0f, 1f) * (duration.longValue.takeIf { it > 0 }?.toFloat() ?: 1000f)
                currentPosition.longValue = sliderValue.floatValue.toLong()
            }
        )
    }
}
