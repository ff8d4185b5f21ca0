/*
 * Turns a horizontal drag into scrubbing. Drag start jumps the slider to the touched point. Each
 * drag movement shifts the slider by the dragged fraction of the width. Releasing seeks the player
 * to the slider value and resumes playback if it was playing when the drag began. Every
 * intermediate position is written only into the shared Compose states, so the player seeks once,
 * at the end.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlin.ranges.coerceIn

internal class ScrubDragHandler(
    private val isDragging: MutableState<Boolean>,
    private val isPlaying: MutableState<Boolean>,
    private val wasPlayingBeforeScrub: MutableState<Boolean>,
    private val duration: MutableLongState,
    private val sliderValue: MutableFloatState,
    private val currentPosition: MutableLongState,
    private val exoPlayer: MutableState<ExoPlayer?>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The slider range is the duration in milliseconds, or 1000 when the duration is 0 or
        // less, and every percentage is clamped to 0..1. Example: width 1000 px and duration 60000
        // ms; starting at x=250 gives 0.25, so the slider and position become 15000; a further
        // +100 px adds 0.1, giving 21000.
        detectHorizontalDragGestures(
            onDragStart = { offset -> isDragging.value = true; wasPlayingBeforeScrub.value = isPlaying.value; val percent = (offset.x / size.width).coerceIn(0f, 1f); sliderValue.floatValue = percent * (if (duration.longValue > 0) duration.longValue.toFloat() else 1000f); currentPosition.longValue = sliderValue.floatValue.toLong() },
            onDragEnd = { isDragging.value = false; exoPlayer.value?.seekTo(sliderValue.floatValue.toLong()); if (wasPlayingBeforeScrub.value) exoPlayer.value?.play() },
            onHorizontalDrag = { _, dragAmount -> val deltaPercent = dragAmount / size.width; val currentPercent = sliderValue.floatValue / (if (duration.longValue > 0) duration.longValue.toFloat() else 1000f); val newPercent = (currentPercent + deltaPercent).coerceIn(0f, 1f); sliderValue.floatValue = newPercent * (if (duration.longValue > 0) duration.longValue.toFloat() else 1000f); currentPosition.longValue = sliderValue.floatValue.toLong() }
        )
    }
}
