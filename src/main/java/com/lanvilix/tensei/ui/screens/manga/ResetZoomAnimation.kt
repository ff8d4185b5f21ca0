/*
 * Animates the scale from a given start value back to MIN_ZOOM while both offsets shrink linearly
 * to zero, writing the shared states on each frame over ANIM_DURATION_MS. The start values come
 * from the constructor and are not read from the states.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.animation.core.animate
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

class ResetZoomAnimation(
    private val startScale: Float,
    private val startOffsetX: Float,
    private val startOffsetY: Float,
    private val scale: MutableState<Float>,
    private val offsetX: MutableState<Float>,
    private val offsetY: MutableState<Float>
) {
    suspend operator fun invoke() {
        animate(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = tween(ANIM_DURATION_MS),
            block = { t, _ ->
                scale.value = startScale + (MIN_ZOOM - startScale) * t
                offsetX.value = startOffsetX * (1f - t)
                offsetY.value = startOffsetY * (1f - t)
            }
        )
    }
}
