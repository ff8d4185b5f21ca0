/*
 * Transforms a staff card's layer by multiplying intro and scroll values for scale and alpha,
 * passing scroll translation, Y rotation and camera distance straight through.
 */
package com.lanvilix.tensei.ui.screens.details

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

// Combines the intro animation with the scroll-driven carousel transform of a card.
fun Modifier.staffCardGraphicsLayer(
    introScale: Float,
    scrollScale: Float,
    introAlpha: Float,
    scrollAlpha: Float,
    scrollTranslationX: Float,
    scrollRotationY: Float,
    cameraDistancePx: Float
): Modifier = graphicsLayer {
    scaleX = introScale * scrollScale
    scaleY = introScale * scrollScale
    alpha = introAlpha * scrollAlpha
    translationX = scrollTranslationX
    rotationY = scrollRotationY
    // Camera distance is applied as pixels unchanged, so any conversion from dp happens before
    // this call.
    cameraDistance = cameraDistancePx
}
