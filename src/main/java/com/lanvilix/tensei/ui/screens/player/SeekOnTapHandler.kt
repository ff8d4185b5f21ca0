package com.lanvilix.tensei.ui.screens.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlin.ranges.coerceIn

private class SeekOnTapHandler(
    private val duration: MutableLongState,
    private val exoPlayer: MutableState<ExoPlayer?>,
    private val currentPosition: MutableLongState,
    private val sliderValue: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // The tap's x, as a fraction of the width clamped to 0..1, sets the seek target. For
        // example, x=300 on a 1200px bar with 60000 ms seeks to 15000. Nothing happens while
        // duration is 0 or less.
        detectTapGestures(onTap = { offset -> if (duration.longValue > 0) { val percent = (offset.x / size.width).coerceIn(0f, 1f); val seekTo = (percent * duration.longValue).toLong(); exoPlayer.value?.seekTo(seekTo); currentPosition.longValue = seekTo; sliderValue.floatValue = seekTo.toFloat() } })
    }
}
