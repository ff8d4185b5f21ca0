package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

// The low 32 bits of the packed offset hold its y component.
suspend fun snapOffset(offsetY: Animatable<Float, AnimationVector1D>, currentOffset: Float, available: Long) {
    // No lower bound here, so the sum may go negative.
    offsetY.snapTo(currentOffset + Float.fromBits(available.toInt()))
}
