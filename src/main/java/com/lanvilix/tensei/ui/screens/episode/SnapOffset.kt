package com.lanvilix.tensei.ui.screens.episode

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Adds the y component of [available] to [currentOffset] and snaps to it without clamping.
 */
private suspend fun snapOffset(
    offsetY: Animatable<Float, AnimationVector1D>,
    currentOffset: Float,
    available: Long
) {
    // The low 32 bits hold y, and x in the high bits is ignored.
    val deltaY = Float.fromBits((available and 0xFFFFFFFFL).toInt())
    // Negative results are kept. Example: 10f plus -25f gives -15f.
    offsetY.snapTo(currentOffset + deltaY)
}
