/*
 * Renders the airing schedule as a scrolling timeline of day headers, episodes and a current-time
 * line, with chips to switch between one day and the whole week. The schedule comes from the view
 * model's state, and loading starts on first composition. Each new schedule value resets the value
 * of now, which resets today and the seven-day list. buildTimeline flattens the shown days into
 * items, and the LazyColumn draws them through TimelineItemContent with keys from timelineKey.
 * Changing the mode or the day replays a 700 ms entrance and scrolls the list. The Now button
 * appears only when the list has a now line.
 */
package com.lanvilix.tensei.ui.screens.airing

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.lanvilix.tensei.MainViewModel
import com.lanvilix.tensei.data.models.AiringScheduleAnime
import com.lanvilix.tensei.loadAiringSchedule
import com.lanvilix.tensei.ui.theme.statusColors
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

/**
 * Cubic ease-out: t = 0 gives 0, t = 0.5 gives 1 − 0.125 = 0.875, and t = 1 gives 1.
 */
internal fun easeOutCubic(t: Float): Float = 1f - (1f - t).let { it * it * it }

/**
 * The timeline of [days] (Calendar.DAY_OF_WEEK and name, in order): each day's header, then its episodes by airing
 * time, those aired by [nowSeconds] marked past, with the now indicator after the last aired one of [today].
 */
internal fun buildTimeline(
    days: List<Pair<Int, String>>,
    scheduleByDay: Map<Int, List<AiringScheduleAnime>>,
    today: Int,
    nowSeconds: Long,
    nowText: String,
): List<TimelineItem> = days.flatMap { (day, name) ->
    val anime = scheduleByDay[day].orEmpty().map { TimelineItem.Anime(it, it.airingAt <= nowSeconds) }
    // Every shown day contributes its header first, even when it has no episodes, because a
    // missing day falls back to an empty list.
    val timeline = mutableListOf<TimelineItem>(TimelineItem.DayHeader(day, name))
    timeline += anime
    // The insert position counts aired episodes, where an episode airing exactly at nowSeconds
    // counts as aired. It lands right after them only if the day's list is in airing order.
    // Example: three episodes, the first two aired, gives index 1 + 2 = 3, between the second and
    // third episode.
    if (day == today) timeline.add(1 + anime.count { it.isPast }, TimelineItem.NowIndicator(nowText))
    timeline
}

/**
 * The Schedule tab: the week from today, one day at a time ("By Day") or all of it ("All Upcoming"), with today's
 * header marked and a line at the current time. Tapping an episode opens its anime.
 */
@Composable
fun AiringScheduleScreen(
    viewModel: MainViewModel,
    preferEnglishTitles: Boolean,
    animeStatusMap: Map<Int, String>,
    onAnimeClick: (AiringScheduleAnime) -> Unit,
) {
    val schedule by viewModel.airingSchedule.collectAsState()
    // Keyed on Unit, so loading starts once per entry into composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadAiringSchedule(viewModel) }
    val timeFormat = remember { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    // now stays fixed until a new schedule value arrives, so the now line and today do not advance
    // on their own while the screen is open.
    val now = remember(schedule) { System.currentTimeMillis() }
    // Calendar.DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). These numbers are the keys used
    // for scheduleByDay, for the chips and for the headers.
    val today = remember(now) { Calendar.getInstance().apply { timeInMillis = now }.get(Calendar.DAY_OF_WEEK) }
    // The seven days from today, each as (Calendar.DAY_OF_WEEK, name).
    val days = remember(today) {
        val dayFormat = SimpleDateFormat("EEEE", Locale.getDefault())
        (0 until 7).map { offset ->
            val date = Calendar.getInstance().apply { timeInMillis = now; add(Calendar.DAY_OF_YEAR, offset) }
            date.get(Calendar.DAY_OF_WEEK) to dayFormat.format(date.time)
        }
    }
    val byDay = remember { mutableStateOf(true) }
    // remember has no key here, so selectedDay keeps its first value even if today changes later.
    val selectedDay = remember { mutableIntStateOf(today) }
    // By Day shows only the selected day; All Upcoming shows all seven days in order.
    val shownDays = if (byDay.value) days.filter { it.first == selectedDay.intValue } else days
    // shownDays is a new list on each composition, but remember compares keys with equals, so the
    // timeline is rebuilt only when its contents, the schedule or now change.
    val items = remember(schedule, shownDays, now) {
        // airingAt is compared in seconds, so now is divided by 1000; the now line's text is the
        // same moment formatted as HH:mm.
        buildTimeline(shownDays, schedule.scheduleByDay, today, now / 1000, timeFormat.format(Date(now)))
    }
    val listState = rememberLazyListState()
    val isScrolling = remember { derivedStateOf { listState.isScrollInProgress } }
    val scope = rememberCoroutineScope()
    val entrance = remember { Animatable(0f) }
    // snapTo(0) replays the entrance from the start on each change of mode or day. A change during
    // a running animation cancels that effect and starts a new one.
    LaunchedEffect(byDay.value, selectedDay.intValue) {
        entrance.snapTo(0f)
        entrance.animateTo(1f, tween(durationMillis = 700))
    }
    // The index is −1 when there is no now line, which happens only in By Day mode with a day
    // other than today selected.
    val nowIndex = items.indexOfFirst { it is TimelineItem.NowIndicator }
    // Opening on today, in either mode, puts the now indicator in view.
    LaunchedEffect(byDay.value, selectedDay.intValue, nowIndex) {
        when {
            // Without a now line, the list goes to the top.
            nowIndex < 0 -> scrollByDayToTop(listState)
            byDay.value -> scrollByDayToNowIndicator(listState, nowIndex)
            else -> scrollAllUpcomingToNowIndicator(listState, nowIndex)
        }
    }
    // Reading entrance.value here makes this composable recompose on every animation frame during
    // the entrance.
    val itemContent = TimelineItemContent(
        items = items,
        cinematicProgress = entrance.value,
        translationYOffset = with(LocalDensity.current) { 30.dp.toPx() },
        listState = listState,
        isScrolling = isScrolling,
        currentDayOfWeek = today,
        timeFormat = timeFormat,
        preferEnglishTitles = preferEnglishTitles,
        animeStatusMap = animeStatusMap,
        onAnimeClick = onAnimeClick,
    )

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.padding(horizontal = 16.dp, vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(selected = byDay.value, onClick = { byDay.value = true }, label = { Text("By Day") })
                FilterChip(selected = !byDay.value, onClick = { byDay.value = false }, label = { Text("All Upcoming") })
            }
            Row(
                Modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Position 0 is always today, because days starts at today. The other chips show
                // the first three letters of the localised day name.
                days.forEachIndexed { position, (day, name) ->
                    FilterChip(
                        selected = byDay.value && selectedDay.intValue == day,
                        onClick = {
                            if (byDay.value) {
                                selectedDay.intValue = day
                            } else {
                                // In All Upcoming mode every day has a header, so the search finds
                                // it. The boolean tells the scroll helper whether the target is
                                // today.
                                val target = items.indexOfFirst { it is TimelineItem.DayHeader && it.dayIndex == day }
                                scope.launch { scrollAllUpcomingToTarget(listState, target, day == today) }
                            }
                        },
                        label = { Text(if (position == 0) "Today" else name.take(3)) },
                    )
                }
            }
            LazyColumn(
                state = listState,
                contentPadding = PaddingValues(start = 16.dp, end = 16.dp, top = 8.dp, bottom = 80.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.fillMaxSize(),
            ) {
                items(items.size, key = TimelineItemKey({ index, item -> timelineKey(index, item) }, items), contentType = TimelineItemContentType(items)) { index ->
                    itemContent(this, index)
                }
            }
        }
        // The button is shown only when the timeline contains a now line.
        if (nowIndex >= 0) {
            SmallFloatingActionButton(
                onClick = {
                    scope.launch {
                        // By Day scrolls with a fixed offset to the now line's index, while All
                        // Upcoming uses the same helper as the automatic scroll.
                        if (byDay.value) scrollByDayOnNowClick(listState, nowIndex) else scrollAllUpcomingToNowIndicator(listState, nowIndex)
                    }
                },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
            ) { Text("Now", modifier = Modifier.padding(horizontal = 12.dp)) }
        }
    }
}

/**
 * Headers are keyed by day number and episodes by anime id plus episode, so both stay stable
 * across rebuilds. The now line's key includes its index, so it changes whenever the number of
 * aired episodes before it changes.
 */
private fun timelineKey(index: Int, item: TimelineItem): Any = when (item) {
    is TimelineItem.DayHeader -> "day-${item.dayIndex}"
    is TimelineItem.Anime -> "anime-${item.data.id}-${item.data.episode}"
    is TimelineItem.NowIndicator -> "now-$index"
}

@Composable
internal fun DayHeaderItem(dayName: String, isToday: Boolean) {
    Row(Modifier.fillMaxWidth().padding(top = 12.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(
            dayName,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = if (isToday) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
        )
        if (isToday) {
            Text(
                "Today",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onPrimary,
                modifier = Modifier
                    .padding(start = 8.dp)
                    .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(8.dp))
                    .padding(horizontal = 8.dp, vertical = 2.dp),
            )
        }
    }
}

@Composable
internal fun TimelineAnimeItem(
    time: String,
    item: AiringScheduleAnime,
    isPast: Boolean,
    preferEnglish: Boolean,
    status: String?,
    onClick: () -> Unit,
) {
    // A null or blank English title falls back to the main title.
    val title = if (preferEnglish && !item.titleEnglish.isNullOrBlank()) item.titleEnglish else item.title
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = if (isPast) 0.3f else 0.7f))
            .clickable(onClick = onClick)
            .padding(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The fixed 52dp time column keeps the covers lined up down the list whatever the width of
        // the time text.
        Text(time, style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold, modifier = Modifier.width(52.dp))
        AsyncImage(
            model = item.cover,
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(width = 44.dp, height = 62.dp).clip(RoundedCornerShape(6.dp)),
        )
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text("Episode ${item.episode}", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The status dot appears only for anime with a status; a status with no entry in
        // statusColors is drawn gray.
        if (status != null) Box(Modifier.size(10.dp).clip(CircleShape).background(statusColors[status] ?: Color.Gray))
    }
}

@Composable
internal fun CurrentTimeIndicator(time: String) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(time, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        // weight(1f) makes the line fill the rest of the row after the time text and spacer.
        Box(Modifier.weight(1f).height(2.dp).background(MaterialTheme.colorScheme.error))
    }
}
