/*
 * Turns vertical drags on one side of the player into volume or brightness changes, depending on
 * swipeSwap. Each drag event changes the level, applies it to the player or the window, and shows
 * an overlay. A coroutine started in the given scope hides that overlay after 1.5 s.
 */
package com.lanvilix.tensei.ui.screens.player

import android.app.Activity
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.DurationUnit
import kotlin.time.toDuration

internal class PlayerVerticalDragHandler(
    private val swipeSwap: Boolean,
    private val swipeVolume: Boolean,
    private val swipeBrightness: Boolean,
    private val exoPlayer: ExoPlayer,
    private val scope: CoroutineScope,
    private val activity: Activity?,
    private val hasError: MutableState<Boolean>,
    private val playerVolume: MutableFloatState,
    private val showVolumeOverlay: MutableState<Boolean>,
    private val currentBrightness: MutableFloatState,
    private val showBrightnessOverlay: MutableState<Boolean>,
) : PointerInputEventHandler {
    /**
     * The enable check runs once when pointer input starts, so a disabled gesture installs no drag
     * detector.
     */
    override suspend fun PointerInputScope.invoke() {
        // With swipeSwap this side controls volume, otherwise brightness; skip if that gesture is disabled.
        if (!(if (swipeSwap) swipeVolume else swipeBrightness)) return
        detectVerticalDragGestures { _, dragAmount ->
            if (!hasError.value) {
                if (swipeSwap) {
                    // Upward drags have negative dragAmount, so they raise the volume. A 500 px
                    // drag covers the full 0 to 1 range; for example, -100 px adds 0.2.
                    val volumeDrag = -dragAmount / 500f
                    // The clamped state value is the one that reaches the player, so the state and
                    // ExoPlayer.volume stay equal.
                    playerVolume.floatValue = (playerVolume.floatValue + volumeDrag).coerceIn(0f, 1f)
                    exoPlayer.volume = playerVolume.floatValue
                    showVolumeOverlay.value = true
                    scope.launch {
                        // Every drag event starts its own hide timer and none are cancelled, so
                        // the overlay goes false 1.5 s after any event and true again on the next
                        // one.
                        delay(1500.toDuration(DurationUnit.MILLISECONDS))
                        showVolumeOverlay.value = false
                    }
                } else {
                    // Brightness is half as sensitive as volume: 1000 px spans the range, so -100
                    // px adds 0.1.
                    val brightnessDrag = -dragAmount / 1000f
                    // The lower bound is 0.01, not 0, so the brightness never reaches zero.
                    currentBrightness.floatValue = (currentBrightness.floatValue + brightnessDrag).coerceIn(0.01f, 1f)
                    // Without an activity, only the state and overlay change and the screen keeps
                    // its brightness.
                    if (activity != null) {
                        val attributes = activity.window.attributes
                        attributes.screenBrightness = currentBrightness.floatValue
                        // The attributes are assigned back because the window applies changed
                        // layout params only when they are set again.
                        activity.window.attributes = attributes
                    }
                    showBrightnessOverlay.value = true
                    scope.launch {
                        delay(1500.toDuration(DurationUnit.MILLISECONDS))
                        showBrightnessOverlay.value = false
                    }
                }
            }
        }
    }
}
