/*
 * Turns vertical drags on the player surface into changes of either window brightness or player
 * volume, with the swap flag choosing one for the handler's whole life. Each drag step writes the
 * new level into caller-owned Compose state, applies it to the window or to ExoPlayer, and shows
 * the matching overlay. One hideJob then hides that overlay 1.5 s after the last step. While the
 * shared error flag is set, drags change nothing.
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
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Duration.Companion.milliseconds

internal class BrightnessVolumeDragHandler(
    private val swipeSwap: Boolean,
    private val swipeBrightness: Boolean,
    private val swipeVolume: Boolean,
    private val activity: Activity?,
    private val scope: CoroutineScope,
    private val exoPlayer: ExoPlayer,
    private val hasError: MutableState<Boolean>,
    private val currentBrightness: MutableFloatState,
    private val showBrightnessOverlay: MutableState<Boolean>,
    private val playerVolume: MutableFloatState,
    private val showVolumeOverlay: MutableState<Boolean>
) : PointerInputEventHandler {
    // The pending hide of the overlay; a newer drag event replaces it.
    private var hideJob: Job? = null

    /**
     * When the chosen feature is turned off, this returns without installing a detector, so
     * vertical drags on this area go unhandled.
     */
    override suspend fun PointerInputScope.invoke() {
        // swipeSwap decides whether this side controls brightness or volume
        if (if (swipeSwap) swipeBrightness else swipeVolume) {
            detectVerticalDragGestures { _, dragAmount ->
                if (!hasError.value) {
                    if (swipeSwap) {
                        // Upward drags have a negative dragAmount, so they raise brightness, and
                        // 1000 px spans the full range. For example, 0.5 dragged 200 px down
                        // becomes 0.3, and the result never drops below 0.01.
                        currentBrightness.floatValue = (currentBrightness.floatValue - (dragAmount / 1000f)).coerceIn(0.01f, 1f)
                        activity?.window?.attributes?.let { attrs ->
                            attrs.screenBrightness = currentBrightness.floatValue
                            // Assigning the edited parameters back to the window makes the new
                            // brightness take effect.
                            activity?.window?.attributes = attrs
                        }
                        showBrightnessOverlay.value = true
                        // Each drag event restarts the 1.5 s hide timer.
                        hideJob?.cancel()
                        hideJob = scope.launch {
                            delay(1500.milliseconds)
                            showBrightnessOverlay.value = false
                        }
                    } else {
                        // This is twice as sensitive as brightness, because 500 px spans the full
                        // range. For example, 0.9 dragged 100 px up gives 1.1, which is clamped to
                        // 1.
                        playerVolume.floatValue = (playerVolume.floatValue - (dragAmount / 500f)).coerceIn(0f, 1f)
                        exoPlayer.volume = playerVolume.floatValue
                        showVolumeOverlay.value = true
                        hideJob?.cancel()
                        hideJob = scope.launch {
                            delay(1500.milliseconds)
                            showVolumeOverlay.value = false
                        }
                    }
                }
            }
        }
    }
}
