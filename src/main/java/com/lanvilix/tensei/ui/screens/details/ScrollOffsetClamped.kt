package com.lanvilix.tensei.ui.screens.details

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import kotlin.ranges.coerceAtLeast

/**
 * Adds the y delta to currentOffset without animating and never lets the result drop below zero.
 * For example, 10 + (-25) gives 0, not -15.
 */
internal suspend fun scrollOffsetClamped(
        offsetY: Animatable<Float, AnimationVector1D>,
        currentOffset: Float,
        available: Long,
    ) {
        // available is a packed Offset; the low 32 bits hold the y component
        offsetY.snapTo((currentOffset + Float.fromBits((available and 0xffffffffL).toInt())).coerceAtLeast(0f))
    }
