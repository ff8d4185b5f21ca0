/*
 * Copies precomputed scale, alpha, rotation, translation and camera-distance values onto a
 * graphics layer each time Compose runs the block.
 */
package com.lanvilix.tensei.ui.components

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class HomeAnimeGraphicsLayerBlock(
    private val finalScale: Float,
    private val finalAlpha: Float,
    private val rotationXVal: Float,
    private val introTranslationY: Float,
    private val rotationYVal: Float,
    private val cameraDistancePx: Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // One factor on both axes keeps the card's proportions.
        graphicsLayer.scaleX = finalScale
        graphicsLayer.scaleY = finalScale
        graphicsLayer.alpha = finalAlpha
        graphicsLayer.rotationX = rotationXVal
        graphicsLayer.translationY = introTranslationY
        graphicsLayer.rotationY = rotationYVal
        // A larger camera distance flattens the perspective of the X and Y rotations set above.
        graphicsLayer.cameraDistance = cameraDistancePx
    }
}
