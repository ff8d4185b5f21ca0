/*
 * Draws one card of the horizontal staff list: a square dark card, the staff member's full name
 * and a formatted role, clickable through a remembered handler. StaffEdgeItem holds the list data,
 * scroll state and intro progress, and its invoke passes them with an index to
 * StaffEdgeItemContent. That function measures how far the card's centre sits from the viewport
 * centre and springs that value towards its target. It also combines the intro progress with the
 * index into a staggered fly-in. The values feed a remembered StaffGraphicsBlock used as the
 * card's graphicsLayer.
 */
package com.lanvilix.tensei.ui.screens.details

import androidx.compose.animation.core.AnimationSpec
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.lanvilix.tensei.data.models.DetailedAnimeStaffEdge

import java.util.Locale

import kotlin.math.abs

/**
 * Renders a single staff edge inside the staff list.
 *
 * Each card tilts, shrinks and fades with its distance from the viewport
 * centre while the list is scrolling, and flies in with a staggered
 * scale/fade while the cinematic intro is running.
 */
class StaffEdgeItem(
    private val items: List<DetailedAnimeStaffEdge>,
    private val staffListState: LazyListState,
    private val cinematicProgress: Float,
    private val onStaffClick: (DetailedAnimeStaffEdge) -> Unit,
    private val cameraDistancePx: Float,
    private val isStaffScrollingDelegate: State<Boolean>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie inside items, or the list lookup throws; the caller's list and this
        // instance's list have to be the same.
        val staffEdge = items[index]

        StaffEdgeItemContent(
            staffEdge = staffEdge,
            index = index,
            staffListState = staffListState,
            isStaffScrollingDelegate = isStaffScrollingDelegate,
            cinematicProgress = cinematicProgress,
            cameraDistancePx = cameraDistancePx,
            onStaffClick = onStaffClick,
        )
    }
}

@Composable
private fun StaffEdgeItemContent(
    staffEdge: DetailedAnimeStaffEdge,
    index: Int,
    staffListState: LazyListState,
    isStaffScrollingDelegate: State<Boolean>,
    cinematicProgress: Float,
    cameraDistancePx: Float,
    onStaffClick: (DetailedAnimeStaffEdge) -> Unit,
) {
    // An edge with a null node emits nothing, so that slot of the lazy list stays empty.
    staffEdge.node?.let { staff ->
        // ── Distance of this item's centre from the viewport centre, in
        // half-viewport units; drives scale, alpha, rotX and rotY.
        val layoutInfo = staffListState.layoutInfo
        // Only visible items have layout info, so an off-screen or not yet measured item finds
        // null here.
        val itemInfo = layoutInfo.visibleItemsInfo.find { it.index == index }
        val targetOffset =
            if (itemInfo != null) {
                // Example: viewport width 1000, item offset 700 and size 200 give centre 800,
                // viewport centre 500, and a target of (800 - 500) / 500 = 0.6.
                val itemCenter = itemInfo.offset + itemInfo.size / 2
                val viewportCenter = layoutInfo.viewportSize.width / 2
                (itemCenter - viewportCenter).toFloat() / viewportCenter.toFloat()
            } else {
                // An item with no layout info is treated as centred, so it gets no tilt or shrink.
                0f
            }

        // Only offset the card while the list is scrolling; otherwise spring back to centre.
        val coercedOffset = if (isStaffScrollingDelegate.value) targetOffset.coerceIn(-1.5f, 1.5f) else 0f
        // While scrolling, a stiff spring with no bounce tracks the moving target closely. Once
        // scrolling stops, the target becomes 0 and a softer, bouncy spring settles the card back
        // with an overshoot.
        val animationSpec: AnimationSpec<Float> =
            if (isStaffScrollingDelegate.value) {
                spring(
                    dampingRatio = Spring.DampingRatioNoBouncy,
                    stiffness = Spring.StiffnessMedium,
                )
            } else {
                spring(
                    dampingRatio = Spring.DampingRatioMediumBouncy,
                    stiffness = Spring.StiffnessLow,
                )
            }

        val centerOffset by animateFloatAsState(
            targetValue = coercedOffset,
            animationSpec = animationSpec,
            label = "staffCenterOffset",
        )
        // At offset 0.6 the scale is 0.85. From 1.0 upward the cap holds it at 0.75.
        val scale = 1f - (abs(centerOffset) * 0.25f).coerceAtMost(0.25f)
        // At offset 0.6 the alpha is 0.76. At the coerced limit of 1.5 it reaches 0.4, where the
        // 0.6 cap also applies.
        val alpha = 1f - (abs(centerOffset) * 0.4f).coerceAtMost(0.6f)
        // There is no separate clamp on rotX; the coerced offset bounds it to ±30 degrees (0.6
        // gives -12).
        val rotX = -centerOffset * 20f
        // At offset 1.5 this gives 22.5, which is clamped to 15. At 0.6 it gives 9.
        val rotY = (centerOffset * 15f).coerceIn(-15f, 15f)
        // Each index starts 0.04 of progress later than the one before. With progress 0.5 and
        // index 3 the value is (500 - 120) / 1000 = 0.38. Index 25 and above stay at 0 until
        // progress reaches 1.
        val zStart = (cinematicProgress * 1000f - index * 40f) / 1000f
        val zProgress = easeOut(zStart.coerceIn(0f, 1f))

        // ── Cinematic Fly-In (scale + fade), staggered by index ──
        val flyScale = if (cinematicProgress >= 1f) 1f else 0.85f + zProgress * 0.15f
        // While the intro runs, scale goes from 0.85 at zProgress 0 to 1.0 at zProgress 1. Once
        // progress reaches 1, both values snap to 1 whatever zProgress is.
        val flyAlpha = if (cinematicProgress >= 1f) 1f else zProgress

        // ── Card dimensions ──
        val cardWidth = 80.dp
        // The same radius is used by the outer clip and by the Card shape, so their corners line
        // up.
        val cardCornerRadius = 12.dp

        // ── Click handler: keyed remember.
        val itemClickHandler =
            remember(staffEdge, onStaffClick) {
                // The handler is keyed on the edge and the callback, so clickable gets the same
                // instance across recompositions until one of them changes.
                StaffEdgeClickHandler(staffEdge, onStaffClick)
            }

        // ── Graphics block: keyed remember.
        // Rebuilt whenever any animated value changes, which during scrolling is every frame.
        val graphicsBlock =
            remember(
                flyScale,
                scale,
                flyAlpha,
                alpha,
                rotX,
                rotY,
                cameraDistancePx,
            ) {
                StaffGraphicsBlock(
                    flyScale = flyScale,
                    scale = scale,
                    flyAlpha = flyAlpha,
                    alpha = alpha,
                    rotX = rotX,
                    rotY = rotY,
                    cameraDistancePx = cameraDistancePx,
                )
            }

        // The click and clip modifiers come before graphicsLayer in the chain. The layer's scale,
        // alpha and rotation therefore apply to the padded content that follows it.
        Column(
            modifier =
                Modifier
                    .width(cardWidth)
                    .clip(RoundedCornerShape(cardCornerRadius))
                    .clickable(onClick = itemClickHandler)
                    .graphicsLayer(graphicsBlock)
                    .padding(4.dp),
        ) {
            // ── Card Content ──
            Box(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f),
            ) {
                Card(
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(cardCornerRadius),
                    colors =
                        CardDefaults.cardColors(
                            containerColor = Color(0xFF0A0A0A),
                        ),
                    content = {
                        StaffCardContent(
                            staff = staff,
                        )
                    },
                )
            }

            // The name below has a fixed 28.dp height. One-line and two-line names then leave the
            // role text at the same height on every card.
            Spacer(modifier = Modifier.height(6.dp))

            Text(
                text = staff.name?.full ?: "Unknown",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.height(28.dp),
            )

            // The role has its underscores turned into spaces, is lowercased, and gets a capital
            // first letter. For example, "ART_DIRECTOR" becomes "Art director". Locale.ROOT keeps
            // the casing the same whatever the device language is.
            staffEdge.role?.let { role ->
                Text(
                    text =
                        role.replace("_", " ").lowercase(Locale.ROOT).replaceFirstChar {
                            it.uppercase(Locale.ROOT)
                        },
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f),
                    maxLines = 1,
                )
            }
        }
    }
}
