/*
 * Renders one cast member card in a horizontally scrolling lazy list and runs two independent
 * animations on it. While the list is scrolling, the card's distance from the viewport center is
 * sprung into squash and tilt values, and they settle back to zero once scrolling stops.
 * Separately, cinematicProgress staggers a fade and scale-in, with each index starting 40 ms after
 * the previous one. Both sets of values go into a remembered CastCardTransform applied through
 * graphicsLayer, and a tap passes the node to onCharacterClick.
 */
package com.lanvilix.tensei.ui.screens.details

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.data.models.DetailedAnimeCharacterNode
import kotlin.math.abs

/**
 * One instance serves every index; invoke must receive a valid position in items.
 */
internal class CastItemContent(
    private val items: List<DetailedAnimeCharacterNode>,
    private val cinematicProgress: Float,
    private val cameraDistancePx: Float,
    private val onCharacterClick: (DetailedAnimeCharacterNode) -> Unit,
    private val castListState: LazyListState,
    private val isCastScrolling: State<Boolean>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        val node = items[index]
        // Reading layout info through derived state makes this item recompose when the list layout
        // changes, so the offset is recomputed during scrolling.
        val layoutInfo by remember { derivedStateOf { castListState.layoutInfo } }
        val visibleItem = layoutInfo.visibleItemsInfo.find { it.index == index }

        // Relative distance of the item's center from the viewport center (-1 at left edge, 1 at right edge)
        val centerOffset = if (visibleItem != null) {
            // Example: viewport 1000 px, item offset 700 and size 200 give center 800, distance
            // 300 and max 500, so 0.6. Halving uses integer division.
            val itemCenterInViewport = visibleItem.offset + (visibleItem.size / 2)
            val viewportCenter = layoutInfo.viewportSize.width / 2
            val distanceFromCenter = itemCenterInViewport - viewportCenter
            val maxDistance = (layoutInfo.viewportSize.width / 2).toFloat()
            (distanceFromCenter.toFloat() / maxDistance)
        } else {
            // Items outside the visible list count as centered and get no distortion.
            0f
        }

        // The ±1.5 clamp covers partly visible items whose center lies past an edge. The stiff
        // spring tracks scrolling closely. When scrolling stops, the target becomes 0 and the
        // bouncy spring eases the card back.
        val animatedOffset by animateFloatAsState(
            targetValue = if (isCastScrolling.value) centerOffset.coerceIn(-1.5f, 1.5f) else 0f,
            animationSpec = if (isCastScrolling.value)
                spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = 1500f)
            else
                spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = 200f),
            label = "castCenterOffset"
        )

        // At offset 0.6, width scales to 0.85 and height to 0.76. At the ±1.5 clamp, the caps hold
        // them at 0.75 and 0.4.
        val scaleXFactor = 1f - (abs(animatedOffset) * 0.25f).coerceAtMost(0.25f)
        val scaleYFactor = 1f - (abs(animatedOffset) * 0.4f).coerceAtMost(0.6f)

        // At offset 0.6, the tilt is -12° on X and 9° on Y. X reaches ±30° at the clamp, while Y
        // stops at ±15° from offset 1 onward.
        val rotationXAngle = animatedOffset * -20f
        val rotationYAngle = (animatedOffset * 15f).coerceIn(-15f, 15f)

        // Each item starts its entrance slightly later than the previous one
        val cascadeDelayMs = 40L
        val totalAnimationDurationMs = 1000L

        // Example: at progress 0.5, index 5 is delayed 200 ms, giving (500 - 200) / 1000 = 0.3.
        // Indices 25 and above stay at 0 up to full progress.
        val itemEntranceProgress = ((cinematicProgress * totalAnimationDurationMs - (index * cascadeDelayMs)) / totalAnimationDurationMs).coerceIn(0f, 1f)

        val easedProgress = easeOut(itemEntranceProgress)

        val startScale = 0.85f
        // Delayed items reach only (1000 - index × 40) / 1000 at full progress, for example 0.96
        // for index 1, so progress ≥ 1 forces full scale and opacity.
        val animatedScale = if (cinematicProgress >= 1f) 1f else startScale + (easedProgress * (1f - startScale))
        val animatedAlpha = if (cinematicProgress >= 1f) 1f else easedProgress

        // Keyed on every input, so a new transform is built whenever any value changes.
        val cardTransform = remember(animatedScale, animatedAlpha, scaleXFactor, scaleYFactor, rotationXAngle, rotationYAngle, cameraDistancePx) {
            CastCardTransform(
                scale = animatedScale,
                alpha = animatedAlpha,
                scaleXFactor = scaleXFactor,
                scaleYFactor = scaleYFactor,
                rotationXAngle = rotationXAngle,
                rotationYAngle = rotationYAngle,
                cameraDistancePx = cameraDistancePx
            )
        }

        // Keyed on node and callback so the handler stays the same across animation
        // recompositions.
        val onClick = remember(node, onCharacterClick) { CastItemClick(node, onCharacterClick) }

        Column(
            modifier = Modifier
                .width(80.dp)
                .clip(RoundedCornerShape(12.dp))
                .graphicsLayer(cardTransform)
                .clickable(onClick = onClick)
                .padding(4.dp)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
            ) {
                Card(
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF0A0A0A))
                ) {
                    CastCardContent(node = node)
                }
            }

            Spacer(modifier = Modifier.height(6.dp))

            Text(
                text = node.name?.full ?: "Unknown",
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.height(28.dp)
            )
        }
    }
}
