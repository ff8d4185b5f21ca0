/*
 * Turns vertical drags into a downward offset and, when the drag ends, either slides the content
 * out and calls onDismiss or springs the offset back to zero. DismissDragHandler writes each drag
 * into offsetY, and handleDragEnd reads it at release to choose the outcome.
 */
package com.lanvilix.tensei.ui.screens.episode

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DismissDragHandler(
    private val scope: CoroutineScope,
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val dismissThreshold: Float,
    private val dismissSlideOffset: Animatable<Float, AnimationVector1D>,
    private val onDismiss: () -> Unit,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectVerticalDragGestures(
            onDragEnd = {
                scope.launch {
                    handleDragEnd(offsetY, dismissThreshold, scope, dismissSlideOffset, onDismiss)
                }
            },
            onVerticalDrag = { _, dragAmount ->
                scope.launch {
                    // Drag is tripled and floored at 0: offset 10 with drag -5 gives 10 - 15 = -5,
                    // snapped to 0.
                    val newOffset = (offsetY.value + dragAmount * 3f).coerceAtLeast(0f)
                    offsetY.snapTo(newOffset)
                }
            },
        )
    }
}

/**
 * Past [dismissThreshold] the sheet slides out and is dismissed; short of it, it springs back.
 */
internal suspend fun handleDragEnd(
    offsetY: Animatable<Float, AnimationVector1D>,
    dismissThreshold: Float,
    scope: CoroutineScope,
    dismissSlideOffset: Animatable<Float, AnimationVector1D>,
    onDismiss: () -> Unit,
) {
    // Strictly greater, so an offset exactly at the threshold springs back.
    if (offsetY.value > dismissThreshold) {
        scope.launch {
            // Target adds offset and threshold, e.g. 0 + 300 + 200 = 500; onDismiss waits for this
            // animation to finish.
            dismissSlideOffset.animateTo(dismissSlideOffset.value + offsetY.value + dismissThreshold)
            onDismiss()
        }
    } else {
        settleOffset(offsetY)
    }
}
