/*
 * Handles taps on the reader. A double tap toggles zoom with an animation anchored at the tap
 * position, and a single tap is forwarded to onSingleTap. Before each zoom animation, the job held
 * in animatedJob is handed to cancelRunningAnimation and then replaced with the newly launched
 * one. The scale and offset states are shared with the caller and rewritten on every frame.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class TapGestureHandler(
    private val scope: CoroutineScope,
    private val layoutSize: MutableState<Size>,
    private val animatedJob: MutableState<Job?>,
    private val scale: MutableState<Float>,
    private val offsetX: MutableState<Float>,
    private val offsetY: MutableState<Float>,
    private val onSingleTap: ((Offset) -> Unit)?,
    private val lastGestureWasVertical: MutableState<Boolean>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Because onDoubleTap is supplied, detectTapGestures waits out the double-tap timeout
        // before calling onTap, so single taps arrive with a short delay.
        detectTapGestures(
            onDoubleTap = { tapPos ->
                if (!isReady(layoutSize)) return@detectTapGestures

                cancelRunningAnimation(animatedJob)
                animatedJob.value = scope.launch {
                    // These values are read when the coroutine starts, after the previous job was
                    // cancelled, so they reflect wherever that animation left off.
                    val fromScale = scale.value
                    val fromX = offsetX.value
                    val fromY = offsetY.value
                    val toScale: Float
                    val toX: Float
                    val toY: Float

                    // Already zoomed in: reset; otherwise zoom to 2x around the tap position
                    if (fromScale > 1.01f) {
                        toScale = MIN_ZOOM
                        toX = 0f
                        toY = 0f
                    } else {
                        toScale = DOUBLE_TAP_ZOOM
                        // The tap position is passed as the focal point, whereas
                        // DoubleTapZoomAnimation passes the layout center.
                        val adjusted = focalAdjust(layoutSize, tapPos, fromScale, toScale, Offset(fromX, fromY))
                        val (clampedX, clampedY) = clampOffset(layoutSize, adjusted.x, adjusted.y, toScale)
                        toX = clampedX
                        toY = clampedY
                    }

                    animate(
                        initialValue = 0f,
                        targetValue = 1f,
                        animationSpec = tween(ANIM_DURATION_MS),
                        block = { t, _ ->
                            scale.value = fromScale + (toScale - fromScale) * t
                            offsetX.value = fromX + (toX - fromX) * t
                            offsetY.value = fromY + (toY - fromY) * t
                        }
                    )
                }
            },
            onTap = { tapPos ->
                // Taps that end a vertical gesture are not forwarded
                if (!lastGestureWasVertical.value) {
                    // When onSingleTap is null, taps are dropped.
                    onSingleTap?.invoke(tapPos)
                }
            }
        )
    }
}
