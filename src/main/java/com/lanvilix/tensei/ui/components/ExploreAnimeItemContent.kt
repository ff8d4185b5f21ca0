package com.lanvilix.tensei.ui.components

import android.graphics.RectF
import androidx.compose.animation.core.Spring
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.ExploreAnime
import com.lanvilix.tensei.data.models.LocalAnimeEntry

/**
 * Content of a single item in the explore horizontal list.
 *
 * While the list scrolls, each item measures its distance from the viewport center
 * and is scaled, dimmed and rotated accordingly. The entry animation progress
 * additionally drives the item's scale, alpha and vertical offset.
 *
 * @param items List of anime to render
 * @param easedProgress Eased progress of the entry animation
 * @param translationYOffset Y-translation offset for entry animation
 * @param localAnimeStatus Map of anime ID to local status entry
 * @param onAddToLocalPlanning Callback when user adds anime to local planning
 * @param onRemoveFromLocalStatus Callback when user removes anime from local status
 * @param cameraDistancePx Camera distance for the 3D rotation
 * @param viewModel Main ViewModel for position tracking
 * @param listState Lazy list state for scroll tracking
 * @param isScrollingState Whether the list is currently scrolling
 * @param animeStatusMap Map of anime ID to status string
 * @param showStatusColors Whether to show status colors on cards
 * @param showAnimeCardButtons Whether to show card buttons
 * @param preferEnglishTitles Whether to prefer English titles
 * @param onAnimeClick Callback when an anime card is clicked (with optional global position)
 * @param onBookmarkClick Callback when bookmark button is clicked
 * @param onPlayClick Callback when play button is clicked
 * @param isLoggedIn Whether user is logged in
 * @param isOled Whether OLED mode is enabled
 */
internal class ExploreAnimeItemContent(
    private val items: List<ExploreAnime>,
    private val easedProgress: Float,
    private val translationYOffset: Float,
    private val localAnimeStatus: Map<Int, LocalAnimeEntry?>,
    private val onAddToLocalPlanning: (ExploreAnime) -> Unit,
    private val onRemoveFromLocalStatus: (ExploreAnime) -> Unit,
    private val cameraDistancePx: Float,
    private val viewModel: MainViewModel,
    private val listState: LazyListState,
    private val isScrollingState: State<Boolean>,
    private val animeStatusMap: Map<Int, String>,
    private val showStatusColors: Boolean,
    private val showAnimeCardButtons: Boolean,
    private val preferEnglishTitles: Boolean,
    private val onAnimeClick: (ExploreAnime, Any?) -> Unit,
    private val onBookmarkClick: (ExploreAnime) -> Unit,
    private val onPlayClick: (ExploreAnime) -> Unit,
    private val isLoggedIn: Boolean,
    private val isOled: Boolean,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        // i must be a valid index into items, or this throws.
        val anime = items[i]
        // Reading layoutInfo through derived state makes this item recompose as the list scrolls
        // and its position changes.
        val layoutInfo by remember { derivedStateOf { listState.layoutInfo } }

        // An item outside visibleItemsInfo gets 0f and is drawn as if centred.
        val itemInfo = layoutInfo.visibleItemsInfo.find { it.index == i }
        val centerOffset = itemInfo?.let {
            val itemCenter = it.offset + it.size / 2
            // The result is 0 at the viewport centre and ±1 when the item's centre reaches an
            // edge: viewport 1000, offset 700, size 200 gives (800 - 500) / 500 = 0.6.
            val viewportCenter = layoutInfo.viewportSize.width / 2
            (itemCenter - viewportCenter).toFloat() / viewportCenter
        } ?: 0f

        // While scrolling, a stiff spring with no bounce tracks the clamped offset. When scrolling
        // stops, the target drops to 0 and a soft, bouncy spring settles the card back flat.
        val animatedCenterOffset by animateFloatAsState(
            targetValue = if (isScrollingState.value) centerOffset.coerceIn(-1.5f, 1.5f) else 0f,
            animationSpec = if (isScrollingState.value) {
                spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 1500f)
            } else {
                spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow)
            },
            label = "centerOffset"
        )

        // Scale bottoms out at 0.75 from |offset| 1 onward; 0.6 gives 0.85.
        val scaleFactor = 1f - (Math.abs(animatedCenterOffset) * 0.25f).coerceAtMost(0.25f)
        
        // The cap of 0.6 is only reached at the ±1.5 clamp, so brightness stays at or above 0.4;
        // 0.6 gives 0.76.
        val brightness = 1f - (Math.abs(animatedCenterOffset) * 0.4f).coerceAtMost(0.6f)
        
        // With the ±1.5 clamp this spans ±30 degrees, leaning against the offset's sign.
        val rotation = -animatedCenterOffset * 20f
        
        // Tilt saturates at ±15 degrees once |offset| reaches 1.
        val tilt = (animatedCenterOffset * 15f).coerceIn(-15f, 15f)

        // At progress 0 the item sits the full offset away with scale ×0.3 and alpha 0; at
        // progress 1 none of this remains. At 0.5 the scale multiplier is 0.65.
        val yOffsetPx = translationYOffset * (1f - easedProgress)
        val finalScale = scaleFactor * (0.3f + (0.7f * easedProgress))
        val finalBrightness = brightness * easedProgress

        val localEntry = localAnimeStatus[anime.id]
        val localStatus = localEntry?.status

        val handleAddToLocal = remember(onAddToLocalPlanning, anime) {
            ExploreAnimeAddPlanningAction(onAddToLocalPlanning, anime)
        }
        val handleRemoveLocal = remember(onRemoveFromLocalStatus, anime) {
            ExploreAnimeRemoveStatusAction(onRemoveFromLocalStatus, anime)
        }

        // Every value the block reads is a key, so a change to any one of them rebuilds it instead
        // of leaving a stale capture.
        val graphicsLayerBlock = remember<GraphicsLayerScope.() -> Unit>(
            finalScale, finalBrightness, rotation,
            yOffsetPx, tilt,
            cameraDistancePx
        ) {
            {
                this.scaleX = finalScale
                this.scaleY = finalScale
                this.alpha = finalBrightness
                this.rotationY = rotation
                this.rotationZ = tilt
                this.translationY = yOffsetPx
                this.cameraDistance = cameraDistancePx
            }
        }

        // Keyed on anime so a reused slot records positions under the current id.
        val onGloballyPositionedBlock = remember(viewModel, anime) {
            { coords: LayoutCoordinates ->
                val bounds = coords.boundsInWindow()
                viewModel.setExploreAnimeCardBounds(
                    anime.id,
                    anime.cover,
                    RectF(bounds.left, bounds.top, bounds.right, bounds.bottom)
                )
            }
        }

        Box(
            modifier = Modifier
                .graphicsLayer(graphicsLayerBlock)
                .onGloballyPositioned(onGloballyPositionedBlock),
            contentAlignment = Alignment.TopStart
        ) {
            ExploreAnimeCard(
                anime = anime,
                animeStatus = animeStatusMap[anime.id],
                showStatusColors = showStatusColors,
                showAnimeCardButtons = showAnimeCardButtons,
                preferEnglishTitles = preferEnglishTitles,
                onAnimeClick = remember(viewModel, anime, onAnimeClick) {
                    { globalBounds: RectF? ->
                        if (globalBounds != null) {
                            viewModel.setExploreAnimeCardBounds(anime.id, anime.cover, globalBounds)
                        }
                        onAnimeClick(anime, globalBounds)
                    }
                },
                onBookmarkClick = remember(onBookmarkClick, anime) { ExploreAnimeBookmarkAction(onBookmarkClick, anime) },
                onPlayClick = remember(onPlayClick, anime) { ExploreAnimePlayAction(onPlayClick, anime) },
                isLoggedIn = isLoggedIn,
                isOled = isOled,
                localStatus = localStatus,
                onAddToLocalPlanning = handleAddToLocal,
                onRemoveFromLocalStatus = handleRemoveLocal,
            )
        }
    }
}
