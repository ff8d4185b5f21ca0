/*
 * Applies a character card's per-frame transform, where scale and alpha account for both
 * animations and everything else comes from scroll alone.
 */
package com.lanvilix.tensei.ui.screens.details

import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

// Combines the intro animation with the scroll-driven carousel transform of a card.
fun Modifier.characterCardGraphicsLayer(
    introScale: Float,
    scrollScale: Float,
    introAlpha: Float,
    scrollAlpha: Float,
    scrollTranslationX: Float,
    scrollRotationY: Float,
    cameraDistancePx: Float
): Modifier = graphicsLayer {
    // Both axes share one product, e.g. intro 0.5 times scroll 0.8 gives 0.4, so the card shrinks
    // without distorting.
    scaleX = introScale * scrollScale
    scaleY = introScale * scrollScale
    alpha = introAlpha * scrollAlpha
    translationX = scrollTranslationX
    rotationY = scrollRotationY
    cameraDistance = cameraDistancePx
}
