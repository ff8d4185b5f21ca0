package com.lanvilix.tensei.ui.screens.episode

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Adds the y component of [available] to [currentOffset] and snaps to it, clamped to 0 from below.
 */
private suspend fun snapOffsetClamped(
    offsetY: Animatable<Float, AnimationVector1D>,
    currentOffset: Float,
    available: Long
) {
    // The low 32 bits hold y in a packed Offset; the high bits (x) are dropped.
    val deltaY = Float.fromBits((available and 0xFFFFFFFFL).toInt())
    // Example: 10f plus -25f gives 0f, not -15f.
    offsetY.snapTo((currentOffset + deltaY).coerceAtLeast(0f))
}
