/*
 * Tracks one touch from first press to full release without consuming events, then hands settling
 * to DismissSettleAction.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitFirstDown
import kotlinx.coroutines.launch

// Waits for the first down, then for every pointer to lift, then evaluates how to settle
internal class DismissGestureLoop(
  private val coroutineScope: kotlinx.coroutines.CoroutineScope,
  private val offsetY: androidx.compose.animation.core.Animatable<Float, AnimationVector1D>,
  private val dismissSlideOffset: androidx.compose.animation.core.Animatable<Float, AnimationVector1D>,
  private val dismissThreshold: Float,
  private val onDismiss: () -> Unit,
  private val onSwipeToClose: () -> Unit
) {
  suspend fun androidx.compose.ui.input.pointer.AwaitPointerEventScope.awaitDismissGesture() {
    // requireUnconsumed = false starts tracking even when another handler has already consumed the
    // down event.
    awaitFirstDown(requireUnconsumed = false)
    while (awaitPointerEvent().changes.any { it.pressed }) {}
    // Launching in the outer scope lets this method return at once, so awaitEachGesture can wait
    // for the next gesture while the settle delay runs.
    coroutineScope.launch {
      DismissSettleAction(coroutineScope, offsetY, dismissSlideOffset, dismissThreshold, onDismiss, onSwipeToClose).execute()
    }
  }
}
