/*
 * Draws the player overlay's seek slider and its quality, subtitle and audio pick lists, plus the
 * chip that opens a list. Each list is a dark rounded panel (SheetPanel) of tappable rows
 * (SheetRow), and only the selected row gets a check mark. None of these composables keeps the
 * selection: the caller passes the current quality index or track in and receives each pick
 * through a callback.
 */
package com.lanvilix.tensei.stream

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import eu.kanade.tachiyomi.animesource.model.Track
import eu.kanade.tachiyomi.animesource.model.Video

/** The position slider, seeking when the drag ends, with the elapsed and total time. */
@Composable
fun SeekBarSection(position: Long, duration: Long, formatTime: (Long) -> String, onSeek: (Long) -> Unit) {
    // Holds the thumb value only while a drag is in progress (null otherwise), so position updates
    // from the player cannot pull the thumb back during the drag.
    val dragged = remember { mutableStateOf<Float?>(null) }
    Column(Modifier.fillMaxWidth()) {
        // The seek fires once, with the last dragged value, and the value is then cleared so the
        // slider follows the position again; the range is coerced to at least 1, so a 0 or -1
        // duration gives 0f..1f instead of an empty range.
        Slider(
            value = dragged.value ?: position.toFloat(),
            onValueChange = { dragged.value = it },
            onValueChangeFinished = { dragged.value?.let { onSeek(it.toLong()) }; dragged.value = null },
            valueRange = 0f..duration.coerceAtLeast(1L).toFloat(),
        )
        Row(Modifier.fillMaxWidth()) {
            // While dragging, the elapsed text shows the time a release would seek to.
            Text(formatTime(dragged.value?.toLong() ?: position), Modifier.weight(1f), color = Color.White)
            // A negative (unknown) duration shows as 0.
            Text(formatTime(duration.coerceAtLeast(0L)), color = Color.White)
        }
    }
}

/** The playing quality; expanded, every quality of the episode to pick from. */
@Composable
fun QualitySheet(
    videos: List<Video>,
    currentQualityIndex: Int,
    selectedExpanded: Boolean,
    onSelect: (Int) -> Unit,
    onToggleExpand: () -> Unit,
) = SheetPanel {
    // Header row showing the current quality's title, or "Quality" when the index is out of range
    // (e.g. no videos); tapping it only toggles the list and it is never checked.
    SheetRow(videos.getOrNull(currentQualityIndex)?.videoTitle ?: "Quality", selected = false, onClick = onToggleExpand)
    // The index passed to onSelect is the video's position in videos.
    if (selectedExpanded) videos.forEachIndexed { index, video -> SheetRow(video.videoTitle, index == currentQualityIndex) { onSelect(index) } }
}

/** The video's subtitle tracks and "Off". */
@Composable
fun SubtitleSheet(subtitles: List<Track>, currentSubtitle: Track?, onSelect: (Track?) -> Unit) = SheetPanel {
    // "Off" is checked when no subtitle is selected and picks null.
    SheetRow("Off", currentSubtitle == null) { onSelect(null) }
    // Tracks are matched by url, so a track from a rebuilt list with the same url still shows as
    // selected.
    subtitles.forEach { track -> SheetRow(track.lang, track.url == currentSubtitle?.url) { onSelect(track) } }
}

/** The video's audio tracks. */
@Composable
fun AudioSheet(audios: List<Track>, currentAudio: Track?, onSelect: (Track) -> Unit) = SheetPanel {
    // No "Off" row here, because onSelect takes a non-null track.
    audios.forEach { track -> SheetRow(track.lang, track.url == currentAudio?.url) { onSelect(track) } }
}

/** A labelled control that opens one of the sheets. */
@Composable
fun ControlChip(icon: ImageVector, label: String, onClick: () -> Unit) {
    Column(Modifier.clickable(onClick = onClick).padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Icon(icon, contentDescription = null, tint = Color.White)
        Text(label, color = Color.White)
    }
}

@Composable
private fun SheetPanel(content: @Composable () -> Unit) {
    // The 0xE0 alpha makes the panel a mostly opaque dark grey.
    Column(Modifier.fillMaxWidth().background(Color(0xE0202020), RoundedCornerShape(12.dp)).padding(8.dp)) { content() }
}

@Composable
private fun SheetRow(text: String, selected: Boolean, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(text, Modifier.weight(1f), color = Color.White)
        if (selected) Icon(Icons.Default.Check, contentDescription = "Selected", tint = Color.White)
    }
}
