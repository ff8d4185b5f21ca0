/*
 * Turns vertical drags on the player into brightness or volume changes. swipeSwap picks the
 * target: true adjusts window brightness and false adjusts player volume. The matching
 * swipeBrightness or swipeVolume flag decides whether drags are detected at all. Each drag event
 * updates shared state, applies it, shows the overlay and launches a 1.5 second hide timer.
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
import kotlinx.coroutines.launch

internal class SwipeGestureHandler(
    private val swipeSwap: Boolean,
    private val swipeBrightness: Boolean,
    private val swipeVolume: Boolean,
    private val activity: Activity?,
    private val scope: CoroutineScope,
    private val currentBrightness: MutableFloatState,
    private val showBrightnessOverlay: MutableState<Boolean>,
    private val playerVolume: MutableFloatState,
    private val exoPlayer: MutableState<ExoPlayer?>,
    private val showVolumeOverlay: MutableState<Boolean>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {

        // This flag is read once when the handler starts. With the selected feature off, no drag
        // detector is installed.
        val enabled = if (swipeSwap) swipeBrightness else swipeVolume
        if (enabled) {
            detectVerticalDragGestures { _, dragAmount ->
                if (swipeSwap) {
                    // Dragging up gives a negative dragAmount, so it raises brightness. A 100 px
                    // upward drag adds 0.1, and the result is clamped to 0.01..1.
                    setBrightness(
                        currentBrightness,
                        (getBrightness(currentBrightness) + (-dragAmount / 1000f)).coerceIn(0.01f, 1f)
                    )
                    // The value is written into the window attributes, and reassigning those
                    // attributes applies the new brightness.
                    activity?.let { act ->
                        val layout = act.window.attributes
                        layout.screenBrightness = getBrightness(currentBrightness)
                        act.window.attributes = layout
                    }
                    setShowBrightnessOverlay(showBrightnessOverlay, true)
                    scope.launch {
                        autoHideBrightnessOverlay(showBrightnessOverlay)
                    }
                } else {
                    // Volume moves twice as fast as brightness: a 100 px upward drag adds 0.2, and
                    // the result is clamped to 0..1.
                    setPlayerVolume(
                        playerVolume,
                        (getPlayerVolume(playerVolume) + (-dragAmount / 500f)).coerceIn(0f, 1f)
                    )
                    getExoPlayer(exoPlayer)?.volume = getPlayerVolume(playerVolume)
                    setShowVolumeOverlay(showVolumeOverlay, true)
                    // A new hide timer starts for every drag event, and earlier timers are not
                    // cancelled.
                    scope.launch {
                        autoHideVolumeOverlay(showVolumeOverlay)
                    }
                }
            }
        }
    }
}
