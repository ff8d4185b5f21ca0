/*
 * Renders one card of a lazy manga grid for a given slot index. An entrance transform comes from
 * the shared cinematicProgress, staggered by position. A scroll transform comes from an offset
 * that MangaCenterOffset derives from gridState while scrolling. Both are combined into one
 * graphics layer around StatusListMangaCard, whose four callbacks are wrapped in remembered
 * per-item actions.
 */
package com.lanvilix.tensei.ui.screens.status

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import com.lanvilix.tensei.data.models.MangaMedia
import kotlin.math.abs
import kotlin.math.min

/**
 * One card of the manga grid, with its entrance and scroll animation.
 */
internal class MangaGridItemContent(
    private val items: List<MangaMedia>,
    private val cinematicProgress: Float,
    private val translationYOffset: Float,
    private val gridState: LazyGridState,
    private val isScrolling: State<Boolean>,
    private val listType: String,
    private val showStatusColors: Boolean,
    private val onMangaClick: (MangaMedia) -> Unit,
    private val onMangaInfoClick: (MangaMedia) -> Unit,
    private val onMangaContinueReadingClick: (MangaMedia) -> Unit,
    private val onMangaStatusClick: (MangaMedia) -> Unit
) {

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val media = items[index]

        // The delay grows 30 per index and stops at index 20, so later cards start together; index
        // 5 gives a staggerProgress of 0.15.
        val staggerDelay = min(index, 20) * 30f
        val staggerProgress = staggerDelay / 1000f
        // Remaps the rest of cinematicProgress to 0..1, so with stagger 0.15 and progress 0.575
        // the result is 0.5; staggerProgress is at most 0.6, so the divisor never reaches zero.
        val normalizedTime = ((cinematicProgress - staggerProgress) / (1f - staggerProgress))
            .coerceAtLeast(0f).coerceAtMost(1f)

        val easedProgress = easeOutCubic(normalizedTime)
        // As easedProgress runs from 0 to 1, the card grows from 30% to full size and slides from
        // translationYOffset to zero.
        val radialScale = 0.3f + 0.7f * easedProgress
        val baseAlpha = easedProgress.coerceAtLeast(0f)
        val baseTranslationY = translationYOffset * (1f - easedProgress)

        // derivedStateOf recomputes only when state read inside MangaCenterOffset changes, and
        // being remembered without keys it persists across recompositions.
        val rawCenterOffset = remember { derivedStateOf(MangaCenterOffset(gridState, index)) }

        val animatedCenterOffset by animateFloatAsState(
            targetValue = if (isScrolling.value) {
                rawCenterOffset.value.coerceIn(-2f, 2f)
            } else {
                0f
            },
            animationSpec = if (isScrolling.value) {
                spring(
                    dampingRatio = Spring.DampingRatioNoBouncy,
                    stiffness = Spring.StiffnessMedium
                )
            } else {
                spring(
                    dampingRatio = Spring.DampingRatioMediumBouncy,
                    stiffness = Spring.StiffnessLow
                )
            },
            label = "centerOffset"
        )

        // The scale floors at 0.85 from offset 1 onward; offset 0.5 gives 0.925.
        val directionalScale = 1f - (abs(animatedCenterOffset) * 0.15f).coerceAtMost(0.15f)

        // The alpha floors at 0.6 once the absolute offset passes about 1.33; offset 1 gives 0.7.
        val directionalAlpha = 1f - (abs(animatedCenterOffset) * 0.3f).coerceAtMost(0.4f)

        val directionalTranslationY = animatedCenterOffset * 20f

        // The entrance and scroll effects multiply, so radial 0.65 times directional 0.925 is
        // about 0.60.
        val finalScale = radialScale * directionalScale

        val finalAlpha = (baseAlpha * directionalAlpha).coerceIn(0f, 1f)
        val finalTranslation = directionalTranslationY + baseTranslationY

        // animateItem needs the item scope as receiver, and the layer block is rebuilt only when a
        // final value changes.
        val modifier = with(scope) { Modifier.animateItem() }
            .graphicsLayer(remember(finalScale, finalAlpha, finalTranslation) {
                MangaItemGraphicsLayer(finalScale, finalAlpha, finalTranslation)
            })

        Box(modifier = modifier, contentAlignment = Alignment.TopStart) {
            // Each action is keyed on its callback and media, so the card keeps the same instance
            // until either changes.
            val clickAction = remember(onMangaClick, media) { MangaClickAction(onMangaClick, media) }
            val infoClickAction = remember(onMangaInfoClick, media) { MangaInfoClickAction(onMangaInfoClick, media) }
            val continueReadingAction = remember(onMangaContinueReadingClick, media) { MangaContinueReadingAction(onMangaContinueReadingClick, media) }
            val statusClickAction = remember(onMangaStatusClick, media) { MangaStatusClickAction(onMangaStatusClick, media) }
            StatusListMangaCard(
                media = media,
                listType = listType,
                showStatusColors = showStatusColors,
                onClick = clickAction,
                onInfoClick = infoClickAction,
                onContinueReadingClick = continueReadingAction,
                onStatusClick = statusClickAction
            )
        }
    }
}
