/*
 * Applies a fixed scale, alpha and vertical translation to a Compose graphics layer, using the
 * same scale on both axes.
 */
package com.lanvilix.tensei.ui.screens.status

import androidx.compose.ui.graphics.GraphicsLayerScope

internal class MangaItemGraphicsLayer(
    private val scale: Float,
    private val alpha: Float,
    private val translationY: Float,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        // Using one value for both axes keeps the item's aspect ratio.
        graphicsLayer.scaleX = scale
        graphicsLayer.scaleY = scale
        graphicsLayer.alpha = alpha
        graphicsLayer.translationY = translationY
    }
}
