/*
 * Maps a tap on a seek bar to a playback position. SeekOnTapHandler converts the tap's x-offset to
 * a millisecond target. It hands that target, together with every shared playback state it holds,
 * to performManualSeek, which does the seeking. OfflineSeekOnTapHandler instead seeks its player
 * directly and updates the position and slider states itself. Both ignore taps while the duration
 * is 0 or less.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.media3.exoplayer.ExoPlayer
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Every constructor value is only forwarded to performManualSeek; duration is the only one this
 * class also reads itself.
 */
class SeekOnTapHandler(
    private val duration: MutableLongState,
    private val coroutineScope: CoroutineScope,
    private val bufferedPosition: MutableLongState,
    private val isManuallySeeking: MutableState<Boolean>,
    private val seekRetryCount: MutableIntState,
    private val exoPlayer: ExoPlayer,
    private val isTorrentStream: Boolean,
    private val onTorrentSeek: ((Long, Long) -> Unit)?,
    private val maxBufferedPosition: MutableLongState,
    private val hasError: MutableState<Boolean>,
    private val playbackError: MutableState<String?>,
    private val isBuffering: MutableState<Boolean>,
    private val currentPosition: MutableLongState,
    private val sliderValue: MutableFloatState,
    private val skipResetJob: MutableState<Job?>
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Taps are dropped while the duration is 0 or negative, so no target is computed from an
        // unknown length.
        detectTapGestures { offset ->
            if (duration.longValue <= 0L) return@detectTapGestures
            // Map the horizontal tap position to a fraction of the total duration
            val fraction = (offset.x / size.width).coerceIn(0f, 1f)
            // Example: width 800 px and a tap at x=200 give a fraction of 0.25; with a duration of
            // 120000 ms the target is 30000 ms. Taps beyond either edge clamp to 0 or to the full
            // duration.
            val seekTarget = (fraction * duration.longValue).toLong()
            performManualSeek(
                coroutineScope = coroutineScope,
                bufferedPosition = bufferedPosition,
                duration = duration,
                isManuallySeeking = isManuallySeeking,
                seekRetryCount = seekRetryCount,
                exoPlayer = exoPlayer,
                isTorrentStream = isTorrentStream,
                onTorrentSeek = onTorrentSeek,
                maxBufferedPosition = maxBufferedPosition,
                hasError = hasError,
                playbackError = playbackError,
                isBuffering = isBuffering,
                currentPosition = currentPosition,
                sliderValue = sliderValue,
                skipResetJob = skipResetJob,
                targetPosition = seekTarget
            )
        }
    }
}

/** The offline player's bar tap: seeks its player straight to the tapped point. */
internal class OfflineSeekOnTapHandler(
    private val duration: MutableLongState,
    private val exoPlayer: MutableState<ExoPlayer?>,
    private val currentPosition: MutableLongState,
    private val sliderValue: MutableFloatState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // This seeks at once and sets currentPosition and sliderValue to the same target in
        // milliseconds. If the player is null, the seek is skipped but both states still move to
        // the tapped point.
        detectTapGestures(onTap = { offset -> if (duration.longValue > 0) { val percent = (offset.x / size.width).coerceIn(0f, 1f); val seekTo = (percent * duration.longValue).toLong(); exoPlayer.value?.seekTo(seekTo); currentPosition.longValue = seekTo; sliderValue.floatValue = seekTo.toFloat() } })
    }
}
