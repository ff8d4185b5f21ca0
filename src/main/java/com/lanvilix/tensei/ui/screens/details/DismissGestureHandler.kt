/*
 * Handles the end of a drag on the details screen. It waits until every pointer has lifted, pauses
 * briefly, and then either dismisses the screen or springs the offset back. The two Animatables
 * are shared state passed in from outside. Here they are only read, except that offsetY may be
 * animated back to zero.
 */
package com.lanvilix.tensei.ui.screens.details

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class DismissGestureHandler(
    private val coroutineScope: CoroutineScope,
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val dismissSlideOffset: Animatable<Float, AnimationVector1D>,
    private val dismissThreshold: Float,
    private val onDismiss: () -> Unit,
    private val onSwipeToClose: () -> Unit
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
                awaitEachGesture {
                    // requireUnconsumed = false lets the gesture begin even when a child has
                    // already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    var pointerUp = false
                    // Events are only observed, never consumed, until no pointer remains pressed.
                    while (!pointerUp) {
                        val event = awaitPointerEvent()
                        if (event.changes.none { it.pressed }) {
                            pointerUp = true
                        }
                    }

                    coroutineScope.launch {
                        // The pause lets any animation started on release begin first; if either
                        // value is still animating afterwards, this release is left to that
                        // animation.
                        delay(120) // Settling delay
                        if (offsetY.isRunning || dismissSlideOffset.isRunning) {
                            return@launch
                        }

                        // With a threshold of 200, an offsetY of 250 dismisses, 80 springs back to
                        // zero, and 0 does nothing.
                        if (dismissSlideOffset.value > 0f || offsetY.value > dismissThreshold) {
                            dismissWithAnimation(coroutineScope, dismissSlideOffset, onDismiss, onSwipeToClose)
                        } else if (offsetY.value > 0f) {
                            offsetY.animateTo(
                                targetValue = 0f,
                                animationSpec = spring(stiffness = Spring.StiffnessMediumLow)
                            )
                        }
                    }
                }
    }

}
