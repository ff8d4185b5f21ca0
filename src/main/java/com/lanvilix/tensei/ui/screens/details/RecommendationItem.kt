/*
 * Draws one entry of a horizontally scrolling recommendation list: a cover card with an optional
 * score badge, a title and a format label. The class holds the list data and shared state once,
 * and invoke is called for each index from a lazy list item. It reads the list's layout to measure
 * how far the item sits from the viewport centre, then animates that distance into scale, alpha
 * and rotation. A staggered entrance driven by cinematicProgress is multiplied in on top, so both
 * effects meet in one graphics layer.
 */
package com.lanvilix.tensei.ui.screens.details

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
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanvilix.tensei.data.models.ExploreAnime

class RecommendationItem(

    private val items: List<ExploreAnime>,

    private val preferEnglishTitles: Boolean,

    private val cinematicProgress: Float,

    private val recCameraDistancePx: Float,

    private val onRecommendationClick: (ExploreAnime) -> Unit,

    private val recListState: LazyListState,

    private val isRecScrolling: State<Boolean>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside items, so callers must pass indices from this same list.
        val anime = items[index]
        // The English title is used only when it is non-null and non-blank; anything else falls
        // back to anime.title.
        val title = (if (preferEnglishTitles) anime.titleEnglish?.takeIf { it.isNotBlank() } else null) ?: anime.title

        // Reading layoutInfo inside derivedStateOf updates the value after each layout pass, but
        // the remember has no key, so it keeps the list state captured on first composition.
        val recLayoutInfo = remember { derivedStateOf { recListState.layoutInfo } }
        // Items that are not currently visible get no info and therefore an offset of 0.
        val itemInfo = recLayoutInfo.value.visibleItemsInfo.find { it.index == index }
        // Distance of the item's center from the viewport center, relative to half the viewport width
        val centerOffset = if (itemInfo != null) {
            // Example: offset 300 and size 100 give a centre of 350; a viewport 400 wide has a
            // centre of 200, so the result is (350 - 200) / 200 = 0.75.
            val itemCenter = itemInfo.offset + itemInfo.size / 2
            val viewportCenter = recLayoutInfo.value.viewportSize.width / 2
            (itemCenter - viewportCenter).toFloat() / viewportCenter.toFloat()
        } else 0f

        // Only while scrolling does the item tilt; otherwise the target is 0, so it animates back
        // to flat.
        val targetOffset = if (isRecScrolling.value) centerOffset.coerceIn(-1.5f, 1.5f) else 0f
        // While scrolling, a critically damped, stiff spring tracks the offset closely; once
        // scrolling stops, a softer underdamped spring overshoots on its way back to 0.
        val animatedOffset by animateFloatAsState(
            targetValue = targetOffset,
            animationSpec = if (isRecScrolling.value) {
                spring(dampingRatio = 1.0f, stiffness = 1500f)
            } else {
                spring(dampingRatio = 0.5f, stiffness = 200f)
            },
            label = "recCenterOffset"
        )

        // At offset 0.75, alpha is 1 - 0.1875 = 0.8125, scale is 1 - 0.3 = 0.7, rotationX is -15
        // and rotationY is 11.25; alpha bottoms out at 0.75 once the offset reaches 1.
        val distanceAlpha = 1f - (0.25f * kotlin.math.abs(animatedOffset)).coerceAtMost(0.25f)
        val distanceScale = 1f - (0.4f * kotlin.math.abs(animatedOffset)).coerceAtMost(0.6f)
        val distanceRotation = -animatedOffset * 20f
        val distanceRotationY = (animatedOffset * 15f).coerceIn(-15f, 15f)

        // Each index starts 40 units later on a 0–1000 scale. For index 5 at cinematicProgress
        // 0.5, progress is (500 - 200) / 1000 = 0.3.
        val entranceDelay = index * 40f
        val entranceProgress = ((cinematicProgress * 1000f - entranceDelay) / 1000f).coerceIn(0f, 1f)
        val entranceEased = easeOut(entranceProgress)
        // Once cinematicProgress reaches 1, the entrance is treated as complete for every index,
        // so items still mid-stagger jump to full alpha and scale.
        val entranceAlpha = if (cinematicProgress >= 1f) 1f else entranceEased
        val entranceScale = if (cinematicProgress >= 1f) 1f else 0.85f + (0.15f * entranceEased)

        Column(
            modifier = Modifier
                .width(110.dp)
                .clip(RoundedCornerShape(12.dp))
                .graphicsLayer {
                    // Entrance and distance factors multiply, so either effect alone can shrink or
                    // fade the item.
                    scaleX = entranceScale * distanceScale
                    scaleY = entranceScale * distanceScale
                    alpha = entranceAlpha * distanceAlpha
                    rotationX = distanceRotation
                    rotationY = distanceRotationY
                    // The camera distance sets how strong the perspective looks for both
                    // rotations.
                    cameraDistance = recCameraDistancePx
                }
                .clickable {
                    onRecommendationClick(anime)
                }
                .padding(4.dp)
        ) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(0.75f)
            ) {
                Card(
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(12.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF0A0A0A))
                ) {
                    RecommendationCover(anime, title)
                }

                // The badge is drawn only when a score exists, and it is anchored to the top-right
                // of the cover.
                anime.averageScore?.let { score ->
                    Surface(
                        modifier = Modifier
                            .padding(6.dp)
                            .align(Alignment.TopEnd),
                        shape = RoundedCornerShape(6.dp),
                        color = Color.Black.copy(alpha = 0.8f)
                    ) {
                        ScoreBadge(score)
                    }
                }
            }

            Spacer(modifier = Modifier.height(8.dp))

            // The fixed 32dp height keeps rows the same height whether the title takes one line or
            // two.
            Text(
                text = title, style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onBackground,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.Medium,
                modifier = Modifier.height(32.dp)
            )

            // The fixed 16dp box reserves the format line's space even when format is null.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(16.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // Known format codes map to readable labels, and any unrecognised code is shown as
                // it is.
                anime.format?.let { fmt ->
                    val displayFormat = when (fmt) {
                        "TV" -> "TV"
                        "TV_SHORT" -> "TV Short"
                        "MOVIE" -> "Movie"
                        "OVA" -> "OVA"
                        "ONA" -> "ONA"
                        "SPECIAL" -> "Special"
                        "MUSIC" -> "Music"
                        "MANGA" -> "Manga"
                        "NOVEL" -> "Novel"
                        "ONE_SHOT" -> "One Shot"
                        else -> fmt
                    }
                    Text(
                        text = displayFormat, style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f)
                    )
                }
            }
        }
    }
}
