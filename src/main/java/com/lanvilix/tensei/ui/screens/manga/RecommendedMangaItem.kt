/*
 * Renders one card of a recommendation carousel, called once per visible index from a lazy row. It
 * reads the shared list layout to measure how far this card's centre sits from the viewport
 * centre, and animates that offset. The animated offset becomes a scale, an alpha and two
 * rotations. A staggered entrance progress derived from recIntro supplies a second scale and
 * alpha. Both sets of values go to recCardTransform, whose result is the graphicsLayer block. The
 * class only holds the list, callbacks and shared scroll state that every card reads.
 */
package com.lanvilix.tensei.ui.screens.manga

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import com.lanvilix.tensei.data.models.MangaMedia
import com.lanvilix.tensei.ui.screens.details.easeOut
import kotlin.math.abs

/**
 * Card for a single recommended manga in the detail screen LazyRow.
 * Applies carousel animation (scale, rotation, alpha) based on scroll position.
 */
internal class RecommendedMangaItem(
    private val items: List<MangaMedia>,
    private val preferEnglishTitles: Boolean,
    private val recIntro: Float,
    private val navigateToMangaDetail: (MangaMedia) -> Unit,
    private val recCameraDistancePx: Float,
    private val recListState: LazyListState,
    private val isRecScrollingDelegate: State<Boolean>
) {
    /**
     * Must run inside composition with an index inside items' bounds, because items[index] throws
     * otherwise.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val rec = items[index]
        // Uses the English title only when the preference is on and that title is neither null nor
        // blank; otherwise it falls back to title. The result feeds both the cover and the
        // caption.
        val displayTitle =
            if (preferEnglishTitles && !rec.titleEnglish.isNullOrBlank()) rec.titleEnglish else rec.title
        // Remembered without keys, so it stays tied to recListState and is re-read whenever the
        // list's layout changes during scrolling.
        val recLayoutInfo by remember { derivedStateOf { recListState.layoutInfo } }
        // Layout info of this card, if it is currently visible
        val centeredItem =
            recLayoutInfo.visibleItemsInfo
                .firstOrNull { it.index == index }
        // This flag chooses both the target and the spring below, so starting or stopping a scroll
        // retargets every visible card.
        val isRecScrolling by isRecScrollingDelegate
        // Current position uses animateFloatAsState for smooth transitions
        // During scrolling: stiff spring without bounce (follows scroll closely)
        // After scrolling: spring with damping for bounce effect (overshoots then settles)
        val centerOffset =
            if (centeredItem != null) {
                // Example: offset 300 and size 110 give a centre of 355. A viewport 600 wide gives
                // containerCenter 300, so the normalized offset is 55 / 300 ≈ 0.18, and it is
                // negative for cards left of centre.
                val itemCenter = centeredItem.offset + centeredItem.size / 2
                val containerCenter = recLayoutInfo.viewportSize.width / 2
                (itemCenter - containerCenter).toFloat() / containerCenter
            } else {
                // A card without layout info is treated as centred and gets no carousel
                // distortion.
                0f
            }
        val animatedCenterOffset by animateFloatAsState(
            targetValue =
                if (isRecScrolling) {
                    // Clamped so cards far off-centre stop growing more distorted.
                    centerOffset.coerceIn(-1.5f, 1.5f)
                } else {
                    // When scrolling stops, every card springs back to offset 0, which means full
                    // size, full alpha and no rotation.
                    0f
                },
            animationSpec =
                if (isRecScrolling) {
                    spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium)
                } else {
                    // The bouncy, low-stiffness spring overshoots past 0 before settling, so the
                    // return looks elastic.
                    spring(
                        dampingRatio = Spring.DampingRatioMediumBouncy,
                        stiffness = Spring.StiffnessLow
                    )
                },
            label = "recCenterOffset"
        )
        val recScaleFactor = 0.25f
        val recRotationMax = 15f
        val recYRotationMax = -20f
        // Example at offset 0.5: scale 0.875, alpha 0.8, rotationY -10, rotationX 7.5. At the 1.5
        // clamp: scale 0.75 and alpha 0.4 (both hit their caps), rotationY -30 (no clamp), and
        // rotationX 22.5 clamped to 15.
        val centerScale = 1f - (abs(animatedCenterOffset) * recScaleFactor).coerceAtMost(0.25f)
        val centerAlpha = 1f - (abs(animatedCenterOffset) * 0.4f).coerceAtMost(0.6f)
        val rotationY = animatedCenterOffset * recYRotationMax
        val rotationX = (animatedCenterOffset * recRotationMax).coerceIn(-recRotationMax, recRotationMax)
        // Staggered entrance: each card starts 40ms after the previous, cap at 1.0
        val staggerMs = 40f
        val cardDurationMs = 1000f
        // recIntro is read as a 0..1 timeline. Example: index 5 at recIntro 0.5 gives (500 - 200)
        // / 1000 = 0.3. Index 25 or higher is still at 0 when recIntro reaches 1.
        val cardProgress =
            ((recIntro * cardDurationMs - index * staggerMs) / cardDurationMs).coerceIn(0f, 1f)
        val eased = easeOut(cardProgress)
        // Entrance scale grows from 0.85 to 1 as eased goes from 0 to 1.
        val introScale = 0.85f + 0.15f * eased
        val introAlpha = eased
        // Snap to final values once the intro animation is complete
        val finalAlpha = if (recIntro >= 1f) 1f else introAlpha
        // Without this snap, late-index cards whose stagger has not finished would stay shrunk or
        // invisible after the intro ends.
        val finalScale = if (recIntro >= 1f) 1f else introScale
        // Pre-allocated lambda: entry click → navigate to detail
        val onCardClick = remember(navigateToMangaDetail, rec) { { navigateToMangaDetail(rec) } }
        // Pre-allocated graphicsLayer lambda — only re-allocated when animation inputs change
        val cardTransformBlock =
            remember(
                finalScale,
                centerScale,
                finalAlpha,
                centerAlpha,
                rotationY,
                rotationX,
                recCameraDistancePx
            ) {
                // Intro and carousel values are passed separately; how they combine with the
                // camera distance is decided inside recCardTransform.
                recCardTransform(
                    finalScale,
                    centerScale,
                    finalAlpha,
                    centerAlpha,
                    rotationY,
                    rotationX,
                    recCameraDistancePx
                )
            }
        // Width is fixed at 110dp. Clip comes before clickable so the press indication stays
        // inside the rounded corners. Padding is last, so it insets the content inside the
        // transformed, clickable area.
        Column(
            modifier =
                Modifier
                    .width(110.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .clickable(onClick = onCardClick)
                    .graphicsLayer(block = cardTransformBlock)
                    .padding(4.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // An aspect ratio of 0.75 makes the cover taller than wide. For example, 102dp of
            // usable width (110 minus padding) gives about 136dp of height.
            Box(
                modifier = Modifier.fillMaxWidth().aspectRatio(0.75f),
                contentAlignment = Alignment.TopStart
            ) {
                Card(
                    modifier = Modifier.fillMaxSize(),
                    shape = RoundedCornerShape(12.dp),
                    colors =
                        CardDefaults.cardColors(
                            containerColor = Color(0xFF0A0A0A)
                        ),
                    content = {
                        MangaCoverContent(media = rec, displayTitle = displayTitle)
                    }
                )
                // Score overlay badge (TopEnd corner), only when a score is known
                rec.averageScore?.let { score ->
                    Surface(
                        modifier = Modifier.padding(6.dp).align(Alignment.TopEnd),
                        shape = RoundedCornerShape(6.dp),
                        color = Color.Black.copy(alpha = 0.8f),
                        tonalElevation = 0.dp,
                        shadowElevation = 0.dp,
                        content = {
                            MangaRecommendationScore(score)
                        }
                    )
                }
            }
            // The spacer, the fixed-height title and the fixed-height format row keep every card
            // the same total height whatever the title length.
            Spacer(modifier = Modifier.height(8.dp))
            // Limited to two lines with an ellipsis inside 32dp, so longer titles are cut rather
            // than growing the card.
            Text(
                text = displayTitle,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                modifier = Modifier.height(32.dp)
            )
            // Format area is always laid out, even when the format is missing
            Box(
                modifier = Modifier.fillMaxWidth().height(16.dp),
                contentAlignment = Alignment.CenterStart
            ) {
                // A null format leaves the 16dp row empty. Known enum-like values get readable
                // labels, and any other string is shown unchanged.
                rec.format?.let { format ->
                    val displayFormat =
                        when (format) {
                            "MANGA" -> "Manga"
                            "NOVEL" -> "Novel"
                            "ONE_SHOT" -> "One Shot"
                            "MANHWA" -> "Manhwa"
                            "MANHUA" -> "Manhua"
                            "TV" -> "TV"
                            "MOVIE" -> "Movie"
                            else -> format
                        }
                    // Drawn in the primary colour at 80% alpha, so the format reads as secondary
                    // to the title.
                    Text(
                        text = displayFormat,
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary.copy(alpha = 0.8f)
                    )
                }
            }
        }
    }
}
