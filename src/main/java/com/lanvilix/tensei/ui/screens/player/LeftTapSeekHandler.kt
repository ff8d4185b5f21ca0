/*
 * Handles taps on the left area of the player: a quick second tap seeks backward, and a slower tap
 * shows or hides the controls. The handler holds no state of its own. It reads and writes Compose
 * state objects that it receives from its caller. For a seek, it forwards all of that state
 * unchanged to the shared seekBy function. It also keeps the time of the latest left tap between
 * events to detect a double tap.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * All timing is measured against lastLeftTapTime. lastTapTime and accumulatedSkipMs are only
 * passed on to seekBy.
 */
internal class LeftTapSeekHandler(
    private val backwardSkipSeconds: Int,
    private val hasError: MutableState<Boolean>,
    private val lastLeftTapTime: MutableLongState,
    private val exoPlayer: ExoPlayer,
    private val scope: CoroutineScope,
    private val currentPosition: MutableLongState,
    private val bufferedPosition: MutableLongState,
    private val duration: MutableLongState,
    private val isManuallySeeking: MutableState<Boolean>,
    private val seekRetryCount: MutableIntState,
    private val skipIndicatorText: MutableState<String>,
    private val skipIsForward: MutableState<Boolean>,
    private val showSkipIndicator: MutableState<Boolean>,
    private val lastTapTime: MutableLongState,
    private val accumulatedSkipMs: MutableLongState,
    private val isTorrentStream: Boolean,
    private val onTorrentSeek: ((Long, Long) -> Unit)?,
    private val maxBufferedPosition: MutableLongState,
    private val playbackError: MutableState<String?>,
    private val isBuffering: MutableState<Boolean>,
    private val sliderValue: MutableFloatState,
    private val skipResetJob: MutableState<Job?>,
    private val showControls: MutableState<Boolean>,
) : PointerInputEventHandler {
    // A second tap within 300 ms seeks backward; otherwise the tap toggles the controls.
    override suspend fun PointerInputScope.invoke() = detectTapGestures(onTap = { _ ->
        if (!hasError.value) {
            // This is wall-clock time, so the 300 ms check depends on the device clock and not on
            // the event timestamps.
            val now = System.currentTimeMillis()
            // The gap is measured from the previous tap of either kind. For example, with taps at
            // 1000 ms and 1250 ms, the gap is 250 ms and the second tap seeks.
            if (now - lastLeftTapTime.longValue < 300L) {
                // The first tap of a double tap has already toggled the controls, and this seek
                // leaves them in that state.
                seekBy(
                    exoPlayer = exoPlayer,
                    scope = scope,
                    currentPosition = currentPosition,
                    bufferedPosition = bufferedPosition,
                    duration = duration,
                    isManuallySeeking = isManuallySeeking,
                    seekRetryCount = seekRetryCount,
                    skipIndicatorText = skipIndicatorText,
                    skipIsForward = skipIsForward,
                    showSkipIndicator = showSkipIndicator,
                    lastTapTime = lastTapTime,
                    accumulatedSkipMs = accumulatedSkipMs,
                    isTorrentStream = isTorrentStream,
                    onTorrentSeek = onTorrentSeek,
                    maxBufferedPosition = maxBufferedPosition,
                    hasError = hasError,
                    playbackError = playbackError,
                    isBuffering = isBuffering,
                    sliderValue = sliderValue,
                    skipResetJob = skipResetJob,
                    skipMs = -(backwardSkipSeconds * 1000L)
                )
            } else {
                // A tap becomes a toggle only when it is 300 ms or more after the previous left
                // tap.
                showControls.value = !showControls.value
            }
            // The time is saved after both branches, so each further tap within 300 ms of the one
            // before also seeks. While hasError is true, taps neither act nor update this time.
            lastLeftTapTime.longValue = now
        }
    })
}
