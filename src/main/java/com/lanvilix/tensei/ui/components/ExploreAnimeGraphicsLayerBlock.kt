/*
 * Copies six precomputed transform values onto a graphics layer: uniform scale, alpha, X and Y
 * translation, Y rotation and camera distance.
 */
package com.lanvilix.tensei.ui.components

import androidx.compose.ui.graphics.GraphicsLayerScope

class ExploreAnimeGraphicsLayerBlock(
    private val finalScale: Float,
    private val finalAlpha: Float,
    private val translationXVal: Float,
    private val introTranslationY: Float,
    private val rotationYVal: Float,
    private val cameraDistancePx: Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(
        graphicsLayer: GraphicsLayerScope
    ) {
        // One finalScale drives both axes, so 0.9 shrinks width and height alike.
        graphicsLayer.scaleX = finalScale
        graphicsLayer.scaleY = finalScale
        graphicsLayer.alpha = finalAlpha
        graphicsLayer.translationX = translationXVal
        graphicsLayer.translationY = introTranslationY
        graphicsLayer.rotationY = rotationYVal
        // Camera distance controls how strong the perspective of rotationY appears.
        graphicsLayer.cameraDistance = cameraDistancePx
    }
}
