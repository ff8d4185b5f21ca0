/*
 * Animates a double-tap zoom toggle that centres on the layout rather than on a tap. When the
 * scale is above 1.01 it eases back to MIN_ZOOM with zero offset; otherwise it targets
 * DOUBLE_TAP_ZOOM, takes the offset from focalAdjust at the layout center, and passes it through
 * clampOffset. The four MutableState holders are shared with the caller and are written on every
 * animation frame, so the caller sees the transition as it happens.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size

class DoubleTapZoomAnimation(
    private val scale: MutableState<Float>,
    private val offsetX: MutableState<Float>,
    private val offsetY: MutableState<Float>,
    private val layoutSize: MutableState<Size>
) {
    suspend operator fun invoke() {
        // Start values are read once before animating, so each frame interpolates from this fixed
        // snapshot even though the same states are overwritten during the run.
        val fromScale = scale.value
        val fromX = offsetX.value
        val fromY = offsetY.value
        val centerX = layoutSize.value.width / 2f
        val centerY = layoutSize.value.height / 2f
        val toScale: Float
        val toX: Float
        val toY: Float

        // Already zoomed in: reset; otherwise zoom to 2x around the layout center
        if (fromScale > 1.01f) {
            // A scale such as 1.005 does not pass the 1.01 threshold, so it counts as unzoomed and
            // zooms in instead of resetting.
            toScale = MIN_ZOOM
            toX = 0f
            toY = 0f
        } else {
            toScale = DOUBLE_TAP_ZOOM
            val adjusted = focalAdjust(layoutSize, Offset(centerX, centerY), fromScale, toScale, Offset(fromX, fromY))
            val (clampedX, clampedY) = clampOffset(layoutSize, adjusted.x, adjusted.y, toScale)
            toX = clampedX
            toY = clampedY
        }

        // Progress t runs from 0 to 1 over ANIM_DURATION_MS and each value is interpolated
        // linearly; for example, going from scale 1 toward a target of 2, t = 0.5 writes 1.5.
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
}
