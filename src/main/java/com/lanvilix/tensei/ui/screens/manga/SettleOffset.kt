/*
 * Springs a vertical offset back to zero, suspending the caller until the animation ends.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring

suspend fun settleOffset(offsetY: Animatable<Float, AnimationVector1D>) {
    offsetY.animateTo(0f, spring(stiffness = 400f))
}
