/*
 * Applies a fixed scale, alpha and vertical offset to a graphics layer as a reusable lambda
 * object.
 */
package com.lanvilix.tensei.ui.screens.airing

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class TimelineItemGraphicsLayer(
    private val finalScale: Float,
    private val finalAlpha: Float,
    private val finalTranslationY: Float
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Both axes get the same factor, so scaling stays uniform.
        graphicsLayer.scaleX = finalScale
        graphicsLayer.scaleY = finalScale
        graphicsLayer.alpha = finalAlpha
        graphicsLayer.translationY = finalTranslationY
    }
}
