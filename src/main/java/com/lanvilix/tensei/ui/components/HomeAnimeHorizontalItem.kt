/*
 * Renders one card of a horizontal home row with a scroll-driven 3D tilt, called once per index
 * from a lazy row. It measures how far the item sits from the viewport center and animates that
 * value. It turns the value into scale, alpha, rotations and a vertical shift for the graphics
 * layer. It also reports the card's coordinates to the view model and passes clicks back with the
 * item attached.
 */
package com.lanvilix.tensei.ui.components

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.AnimeMedia
import kotlin.math.abs

class HomeAnimeHorizontalItem(private val items: List<AnimeMedia>, private val easedProgress: Float, private val translationYOffset: Float, private val cameraDistancePx: Float, private val viewModel: MainViewModel, private val listState: LazyListState, private val isScrolling: State<Boolean>, private val listType: String, private val showStatusColors: Boolean, private val preferEnglishTitles: Boolean, private val playbackPositions: Map<Any, Any>, private val playbackDurations: Map<Any, Any>, private val disableMaterialColors: Boolean, private val showProgressBar: Boolean, private val onAnimeClick: (AnimeMedia, HomeAnimeCardBounds?) -> Unit, private val onInfoClick: (AnimeMedia, HomeAnimeCardBounds?) -> Unit) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for items, or this throws.
        val item = items[index]
        val layoutInfo by remember { derivedStateOf(LazyListLayoutInfoProvider(listState)) }
        // This is null when the item is off-screen or not yet laid out, which gives an offset of
        // 0.
        val itemInfo = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
        // Distance of the item's center from the viewport center, relative to half the viewport width
        val centerOffset = if (itemInfo != null) {
            // For example, a viewport 1000 wide with offset 600 and size 200 gives a center of 700
            // and a result of (700-500)/500 = 0.4.
            val itemCenter = itemInfo.offset + itemInfo.size / 2
            val viewportCenter = (layoutInfo.viewportSize.width / 2).toFloat()
            (itemCenter - viewportCenter) / viewportCenter
        } else {
            0f
        }
        // While scrolling, the value follows the clamped offset on a stiff, non-bouncy spring.
        // Once scrolling stops, it springs back to 0 with a softer bounce.
        val finalOffset by animateFloatAsState(
            if (isScrolling.value) centerOffset.coerceIn(-1.5f, 1.5f) else 0.0f,
            if (isScrolling.value) spring(1.0f, 1500.0f) else spring(0.5f, 200.0f),
            label = "centerOffset"
        )
        // At offset 0.4 and full progress, alpha is 0.9 and scale is 0.84. Scale only reaches its
        // 0.6 cap at the 1.5 clamp.
        val animatedAlpha = (1.0f - (abs(finalOffset) * 0.25f).coerceAtMost(0.25f)) * (0.7f * easedProgress + 0.3f)
        val animatedScale =
            (1.0f - (abs(finalOffset) * 0.4f).coerceAtMost(0.6f)) * easedProgress
        // The clamped target keeps tilt within ±30 degrees, while the Y rotation saturates at
        // offset 1.
        val rotationXValue = finalOffset * -20.0f
        val rotationYValue = (finalOffset * 15.0f).coerceIn(-15.0f, 15.0f)
        // The shift falls from translationYOffset at progress 0 to none at progress 1.
        val translationYValue = translationYOffset * (1.0f - easedProgress)
        Box(
            modifier = Modifier
                .graphicsLayer(
                    HomeAnimeGraphicsLayerBlock(animatedScale, animatedAlpha, rotationXValue, translationYValue, rotationYValue, cameraDistancePx)
                )
                .onGloballyPositioned { coordinates ->
                    viewModel.updateAnchor(item, coordinates)
                }
        ) {
            // Each callback binds this item, so callers receive both the item and the card bounds,
            // which may be null.
            HomeAnimeCard(
                item,
                listType,
                showStatusColors,
                preferEnglishTitles,
                playbackPositions,
                playbackDurations,
                disableMaterialColors,
                showProgressBar,
                { bounds -> onAnimeClick(item, bounds) },
                { bounds -> onInfoClick(item, bounds) })
        }
    }
}
