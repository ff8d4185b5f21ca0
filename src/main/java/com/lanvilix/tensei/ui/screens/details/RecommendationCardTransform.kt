/*
 * Applies fixed intro and scroll values to a graphics layer. It sets the combined scale and alpha,
 * a horizontal shift, a rotation around the Y axis and the camera distance. The values are fixed
 * at construction, so new values need a new instance.
 */
package com.lanvilix.tensei.ui.screens.details

import androidx.compose.ui.graphics.GraphicsLayerScope

class RecommendationCardTransform(
    private val recIntroScale: Float,
    private val recScrollScale: Float,
    private val recIntroAlpha: Float,
    private val recScrollAlpha: Float,
    private val recScrollTranslationX: Float,
    private val recScrollRotationY: Float,
    private val recCameraDistancePx: Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
                // Intro and scroll factors multiply, so an intro of 0.9 and a scroll of 0.8 give a
                // scale of 0.72. Alpha follows the same rule.
                graphicsLayer.scaleX = recIntroScale * recScrollScale
                graphicsLayer.scaleY = recIntroScale * recScrollScale
                graphicsLayer.alpha = recIntroAlpha * recScrollAlpha
                graphicsLayer.translationX = recScrollTranslationX
                graphicsLayer.rotationY = recScrollRotationY
                graphicsLayer.cameraDistance = recCameraDistancePx
    }

}
