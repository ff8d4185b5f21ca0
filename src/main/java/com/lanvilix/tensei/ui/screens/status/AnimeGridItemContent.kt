/*
 * Draws one anime card in a lazy grid and layers two motion effects onto its graphics layer. The
 * first is a staggered entrance driven by cinematicProgress: each index starts later, and the
 * eased result sets alpha, scale and a downward offset. The second applies only while scrolling:
 * the item's spring-animated distance from the viewport center shrinks, fades and shifts the card.
 * Callbacks are wrapped per media in remembered action objects before they are passed to
 * StatusListAnimeCard.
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

import com.lanvilix.tensei.data.models.AnimeMedia
import com.lanvilix.tensei.ui.components.HomeAnimeCardBounds

internal class AnimeGridItemContent(
    private val items: List<AnimeMedia>,
    private val cinematicProgress: Float,
    private val translationYOffset: Float,
    private val gridState: LazyGridState,
    private val isScrolling: State<Boolean>,
    private val listType: String,
    private val showStatusColors: Boolean,
    private val preferEnglishTitles: Boolean,
    private val onAnimeClick: (AnimeMedia, HomeAnimeCardBounds) -> Unit,
    private val onPlayClick: (AnimeMedia) -> Unit,
    private val onInfoClick: (AnimeMedia, HomeAnimeCardBounds) -> Unit,
    private val onStatusClick: (AnimeMedia) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val media = items[index]
        // Each index delays its entrance by 0.03 of the progress range. The index is capped at 20,
        // so the largest delay is 0.6; for example, index 5 waits until progress 0.15.
        val staggerDelay = (index.coerceAtMost(20) * 30f) / 1000f
        // Stretches the remaining progress so every item still reaches 1 together with
        // cinematicProgress. With a delay of 0.15 at progress 0.5, the result is 0.35 / 0.85,
        // about 0.41.
        val adjustedProgress = ((cinematicProgress - staggerDelay) / (1f - staggerDelay)).coerceIn(0f, 1f)
        val easedProgress = easeOutCubic(adjustedProgress)

        // Cards fade in from 30% opacity rather than from fully invisible.
        val animatedAlpha = 0.3f + (easedProgress * 0.7f)
        val animatedScale = easedProgress.coerceAtLeast(0f)
        val animatedTranslationY = translationYOffset * (1f - easedProgress)

        val centerOffsetState = remember { derivedStateOf(AnimeCenterOffset(gridState, index)) }
        val centerOffset by animateFloatAsState(
            targetValue = if (isScrolling.value) {
                // The target is clamped to ±2 while scrolling and returns to 0 afterwards. The
                // return uses a bouncier, softer spring.
                centerOffsetState.value.coerceIn(-2f, 2f)
            } else {
                0f
            },
            animationSpec = if (isScrolling.value) {
                spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium)
            } else {
                spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow)
            },
            label = "centerOffset"
        )

        // For example, an offset of 0.5 gives a scale of 0.925 and an alpha of 0.85.
        val scale = 1f - (kotlin.math.abs(centerOffset) * 0.15f).coerceAtMost(0.15f)
        // Scale shrinks by at most 15%, and alpha never drops below 0.6.
        val alpha = 1f - (kotlin.math.abs(centerOffset) * 0.3f).coerceAtMost(0.4f)
        // This gives a shift of up to ±40 pixels at the clamp.
        val directionalTranslationY = centerOffset * 20f
        val finalAlpha = animatedAlpha * alpha
        val finalScale = (animatedScale * scale).coerceIn(0f, 1f)
        val finalTranslationY = animatedTranslationY + directionalTranslationY

        Box(
            modifier = with(scope) { Modifier.animateItem() }
                .graphicsLayer(AnimeItemGraphicsLayer(finalScale, finalAlpha, finalTranslationY)),
            contentAlignment = Alignment.TopStart
        ) {
            // Each action is keyed on its callback and media, so a new one is built only when
            // either of them changes.
            val clickAction = remember(onAnimeClick, media) { AnimeClickAction(onAnimeClick, media) }
            val playAction = remember(onPlayClick, media) { AnimePlayAction(onPlayClick, media) }
            val infoClickAction = remember(onInfoClick, media) { AnimeInfoClickAction(onInfoClick, media) }
            val statusClickAction = remember(onStatusClick, media) { AnimeStatusClickAction(onStatusClick, media) }
            StatusListAnimeCard(
                media = media,
                listType = listType,
                showStatusColors = showStatusColors,
                preferEnglishTitles = preferEnglishTitles,
                onClick = clickAction,
                onPlayClick = playAction,
                onInfoClick = infoClickAction,
                onStatusClick = statusClickAction
            )
        }
    }
}
