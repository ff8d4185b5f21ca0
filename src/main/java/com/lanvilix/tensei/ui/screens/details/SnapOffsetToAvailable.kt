package com.lanvilix.tensei.ui.screens.details

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Replaces the offset with the y delta itself and ignores the current value, so a y of -25 gives
 * -25.
 */
internal suspend fun snapOffsetToAvailable(
        offsetY: Animatable<Float, AnimationVector1D>,
        available: Long,
    ) {
        // available is a packed Offset; the low 32 bits hold the y component
        offsetY.snapTo(Float.fromBits((available and 0xffffffffL).toInt()))
    }
