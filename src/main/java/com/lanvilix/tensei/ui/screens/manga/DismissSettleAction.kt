/*
 * Settles the screen once a gesture ends: it dismisses, springs back, or leaves things as they
 * are.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.animation.core.AnimationVector1D

// After a short delay, dismisses when slid or dragged past the threshold, otherwise springs back to the top.
internal class DismissSettleAction(
  private val scope: kotlinx.coroutines.CoroutineScope,
  private val offsetY: androidx.compose.animation.core.Animatable<Float, AnimationVector1D>,
  private val dismissSlideOffset: androidx.compose.animation.core.Animatable<Float, AnimationVector1D>,
  private val dismissThreshold: Float,
  private val onDismiss: () -> Unit,
  private val onSwipeToClose: () -> Unit
) {
  suspend fun execute() {
    kotlinx.coroutines.delay(120)
    // If either Animatable is still running after 120 ms, this settle does nothing.
    val swiping = offsetY.isRunning || dismissSlideOffset.isRunning
    if (swiping) return
    when {
      // With a threshold of 200, an offsetY of 250 or any positive slide dismisses, an offsetY of
      // 80 springs back to 0, and an offsetY of 0 or below is left alone.
      dismissSlideOffset.value > 0 || offsetY.value > dismissThreshold ->
        dismissWithAnimation(scope, dismissSlideOffset, onDismiss, onSwipeToClose)
      offsetY.value > 0 ->
        offsetY.animateTo(0f, androidx.compose.animation.core.spring(stiffness = 400f))
    }
  }
}
