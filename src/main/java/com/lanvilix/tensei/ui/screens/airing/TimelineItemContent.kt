/*
 * Renders one airing-timeline row by index, combining two effects in a single graphicsLayer. The
 * first is a staggered entrance driven by cinematicProgress. The second, applied while scrolling,
 * shrinks, fades and shifts each row according to its distance from the viewport centre. The row's
 * TimelineItem variant then picks a day header, an anime entry or the current-time indicator.
 */
package com.lanvilix.tensei.ui.screens.airing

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
import androidx.compose.ui.graphics.graphicsLayer
import com.lanvilix.tensei.data.models.AiringScheduleAnime
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.abs
import kotlin.math.min

internal class TimelineItemContent(
    private val items: List<TimelineItem>,
    private val cinematicProgress: Float,
    private val translationYOffset: Float,
    private val listState: LazyListState,
    private val isScrolling: State<Boolean>,
    private val currentDayOfWeek: Int,
    private val timeFormat: SimpleDateFormat,
    private val preferEnglishTitles: Boolean,
    private val animeStatusMap: Map<Int, String>,
    private val onAnimeClick: (AiringScheduleAnime) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]

        // Staggered entrance: later items start later, capped after 20 items
        val delay = min(index, 20) * 30f / 1000f
        // Example: index 5 gives a delay of 0.15, so at progress 0.5 the row is at (0.5 − 0.15) /
        // 0.85 ≈ 0.41; rows from index 20 on wait until progress 0.6.
        val localProgress = ((cinematicProgress - delay) / (1f - delay)).coerceIn(0f, 1f)
        // As local progress completes, scale rises from 0.3 to 1, alpha from 0 to 1, and the
        // vertical shift falls from translationYOffset to 0.
        val cinematicScale = 0.3f + (easeOutCubic(localProgress) * 0.7f)
        val cinematicAlpha = easeOutCubic(localProgress).coerceAtLeast(0f)
        val cinematicTranslationY = translationYOffset * (1f - easeOutCubic(localProgress))

        // The remembered derived state reads listState.layoutInfo through the provider, so each
        // read below sees the current layout.
        val layoutInfo by remember { derivedStateOf(ListLayoutInfoProvider(listState)) }
        // Signed distance of the item's center from the viewport center, relative to half the viewport height
        val info = layoutInfo.visibleItemsInfo.firstOrNull { it.index == index }
        // Example: a 1000 px viewport and a row at offset 800 with size 200 give (900 − 500) / 500
        // = 0.8; rows not currently visible get 0.
        val centerDistance = if (info != null) {
            val itemCenter = info.offset + info.size / 2
            val viewportCenter = (layoutInfo.viewportSize.height / 2).toFloat()
            (itemCenter - viewportCenter) / viewportCenter
        } else {
            0f
        }
        // While scrolling, the value follows the clamped distance on a stiff spring that does not
        // bounce; once scrolling stops, it springs back to 0 on a softer, bouncy spring.
        val swipeMagnitude by animateFloatAsState(
            targetValue = if (isScrolling.value) centerDistance.coerceIn(-2f, 2f) else 0f,
            animationSpec = if (isScrolling.value)
                spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMedium)
            else
                spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessLow),
            label = "offset"
        )
        // At magnitude 0.8 the row scales to 0.84, fades to 0.68 and shifts 20 px; scale bottoms
        // out at 0.8 and alpha at 0.4.
        val swipeScale = 1f - (abs(swipeMagnitude) * 0.2f).coerceAtMost(0.2f)
        val swipeAlpha = 1f - (abs(swipeMagnitude) * 0.4f).coerceAtMost(0.6f)
        val swipeOffsetX = swipeMagnitude * 25f

        val combinedScale = swipeScale * cinematicScale
        val combinedAlpha = (swipeAlpha * cinematicAlpha).coerceIn(0f, 1f)

        Box(
            modifier = Modifier.graphicsLayer {
                scaleX = combinedScale
                scaleY = combinedScale
                alpha = combinedAlpha
                translationX = swipeOffsetX
                translationY = cinematicTranslationY
            },
            contentAlignment = Alignment.TopStart
        ) {
            when (item) {
                is TimelineItem.DayHeader -> {
                    val isToday = item.dayIndex == currentDayOfWeek
                    DayHeaderItem(dayName = item.dayName, isToday = isToday)
                }
                is TimelineItem.Anime -> {
                    // Date expects milliseconds, so airingAt is taken as epoch seconds and
                    // multiplied by 1000.
                    val airTime = timeFormat.format(Date(item.data.airingAt * 1000L))
                    // Null when the anime id has no entry in the map.
                    val status = animeStatusMap[item.data.id]
                    // Keyed on the callback and the item, the click object stays the same across
                    // recompositions until either one changes.
                    val onClick = remember(onAnimeClick, item) { TimelineAnimeClick(onAnimeClick, item) }
                    TimelineAnimeItem(
                        time = airTime,
                        item = item.data,
                        isPast = item.isPast,
                        preferEnglish = preferEnglishTitles,
                        status = status,
                        onClick = onClick
                    )
                }
                is TimelineItem.NowIndicator -> {
                    CurrentTimeIndicator(time = item.timeString)
                }
            }
        }
    }
}
