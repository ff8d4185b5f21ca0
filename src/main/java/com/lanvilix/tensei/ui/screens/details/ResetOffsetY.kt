/*
 * Springs a vertical offset back to zero; the caller's coroutine suspends until the spring
 * settles.
 */
package com.lanvilix.tensei.ui.screens.details

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

internal suspend fun resetOffsetY(offsetY: Animatable<Float, AnimationVector1D>) {
        // A later animateTo or snapTo on this Animatable cancels this spring partway.
        offsetY.animateTo(0f, spring(stiffness = 400f))
    }
