/*
 * Installs a pointer-input handler that runs one DismissGestureLoop per gesture, each sharing the
 * same scope, both Animatables, the threshold and the callbacks.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// pointerInput gesture handler for the swipe-to-dismiss behaviour
// Runs the dismiss gesture loop for each gesture
internal class DismissGestureHandler(
  private val scope: kotlinx.coroutines.CoroutineScope,
  private val offsetY: androidx.compose.animation.core.Animatable<Float, AnimationVector1D>,
  private val dismissSlideOffset: androidx.compose.animation.core.Animatable<Float, AnimationVector1D>,
  private val dismissThreshold: Float,
  private val onDismiss: () -> Unit,
  private val onSwipeToClose: () -> Unit
) : PointerInputEventHandler {
  override suspend fun PointerInputScope.invoke() {
    awaitEachGesture {
      // awaitEachGesture restarts this block after all pointers lift, so each gesture gets a new
      // loop object, and no state carries over between gestures.
      with(DismissGestureLoop(scope, offsetY, dismissSlideOffset, dismissThreshold, onDismiss, onSwipeToClose)) { awaitDismissGesture() }
    }
  }
}
