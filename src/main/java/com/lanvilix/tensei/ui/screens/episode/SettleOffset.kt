package com.lanvilix.tensei.ui.screens.episode

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring

/**
 * Springs [offsetY] back to 0f when a fling begins.
 *
 * Spring parameters:
 * - DampingRatio.NoBouncy: no overshoot
 * - stiffness 400f
 */
internal suspend fun settleOffset(
    offsetY: Animatable<Float, AnimationVector1D>
) {
    // Suspends until the spring reaches 0f. Another snapTo or animateTo on offsetY cancels it
    // early.
    offsetY.animateTo(
        targetValue = 0f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioNoBouncy,
            stiffness = 400f,
        ),
    )
}
