/*
 * Defines the transition for the boolean bookmark animation: the entering icon grows from zero
 * scale while fading in, and the leaving icon shrinks to zero while fading out.
 */
package com.lanvilix.tensei.ui.screens.explore

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween

object BookmarkTransform : (AnimatedContentTransitionScope<Boolean>) -> ContentTransform {
    override fun invoke(scope: AnimatedContentTransitionScope<Boolean>): ContentTransform {
        // Both scales run as 200 ms tweens, the fades use Compose's default spec, and the scope
        // argument is never read.
        return (scaleIn(animationSpec = tween(200), initialScale = 0f) +
            fadeIn(initialAlpha = 0f))
            .togetherWith(scaleOut(animationSpec = tween(200), targetScale = 0f) +
            fadeOut(targetAlpha = 0f))
    }
}
