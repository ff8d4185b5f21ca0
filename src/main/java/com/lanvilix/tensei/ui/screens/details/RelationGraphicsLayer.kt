/*
 * Sets the relation card's layer properties, with scale and alpha as products of the intro and
 * scroll factors, while offset, tilt and camera distance follow scroll alone.
 */
package com.lanvilix.tensei.ui.screens.details

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

// Combines the intro animation with the scroll-driven carousel transform of a card.
fun Modifier.relationCardGraphicsLayer(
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
    // Alpha multiplies as well, so either factor at zero hides the card completely.
    alpha = introAlpha * scrollAlpha
    translationX = scrollTranslationX
    rotationY = scrollRotationY
    cameraDistance = cameraDistancePx
}
