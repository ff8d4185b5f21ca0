package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// The low 32 bits of the packed offset hold its y component.
suspend fun snapOffsetClamped(offsetY: Animatable<Float, AnimationVector1D>, currentOffset: Float, available: Long) {
    // Adds the y delta, but the result never drops below zero.
    offsetY.snapTo((currentOffset + Float.fromBits(available.toInt())).coerceAtLeast(0f))
}
