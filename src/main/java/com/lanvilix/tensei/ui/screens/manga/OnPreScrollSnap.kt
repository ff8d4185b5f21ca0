package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D

/**
 * Snaps at once, with no animation, to the y part of the packed Offset.
 */
internal class OnPreScrollSnap(
    private val offsetY: Animatable<Float, AnimationVector1D>,
    private val available: Long,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // The low 32 bits of the packed Offset hold the y component.
        offsetY.snapTo(Float.fromBits((available and 0xFFFFFFFFL).toInt()))
    }
}
