package com.lanvilix.tensei.ui.screens.details

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Unlike scrollOffsetClamped, this has no lower bound, so 10 + (-25) snaps to -15 without
 * animation.
 */
internal suspend fun scrollOffset(
        offsetY: Animatable<Float, AnimationVector1D>,
        currentOffset: Float,
        available: Long,
    ) {
        // available is a packed Offset; the low 32 bits hold the y component
        offsetY.snapTo(currentOffset + Float.fromBits((available and 0xffffffffL).toInt()))
    }
