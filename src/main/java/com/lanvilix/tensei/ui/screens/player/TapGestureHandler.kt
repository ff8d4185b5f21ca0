/*
 * Handles taps on the player. A tap toggles control visibility, while a tap arriving within 300 ms
 * of the previous one seeks back 10 seconds through seekBy, which also drives the skip indicator
 * and slider state. The last tap time lives in shared state, so the interval is measured across
 * separate tap callbacks.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class TapGestureHandler(
    private val lastLeftTapTime: MutableLongState,
    private val scope: CoroutineScope,
    private val exoPlayer: MutableState<ExoPlayer?>,
    private val skipIndicatorText: MutableState<String>,
    private val skipIsForward: MutableState<Boolean>,
    private val showSkipIndicator: MutableState<Boolean>,
    private val currentPosition: MutableLongState,
    private val sliderValue: MutableFloatState,
    private val skipResetJob: MutableState<Job?>,
    private val showControls: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {

        detectTapGestures(
            onTap = { offset ->
                val currentTime = System.currentTimeMillis()
                if (currentTime - getLastLeftTapTime(lastLeftTapTime) < 300) {
                    seekBy(
                        scope = scope,
                        exoPlayer = exoPlayer,
                        skipIndicatorText = skipIndicatorText,
                        skipIsForward = skipIsForward,
                        showSkipIndicator = showSkipIndicator,
                        currentPosition = currentPosition,
                        sliderValue = sliderValue,
                        skipResetJob = skipResetJob,
                        millis = -10000L
                    )
                } else {
                    // A tap outside the window flips control visibility.
                    setShowControls(showControls, !getShowControls(showControls))
                }
                setLastLeftTapTime(lastLeftTapTime, currentTime)
            }
        )
    }
}
