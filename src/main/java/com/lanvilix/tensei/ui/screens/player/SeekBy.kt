/*
 * Turns double taps into seeks that count up in an on-screen "+Ns"/"-Ns" label, and runs both taps
 * and direct seeks through one path that marks the seek as manual, moves the bar at once and then
 * calls the player. `seekBy` calls `performManualSeek`, which calls `seekToPosition`. All three
 * share the caller's state holders, above all `isManuallySeeking` and the single `skipResetJob`
 * slot, where each new timer cancels and replaces the last. It also shows or hides the system
 * bars, and has one-line read and write helpers for state holders.
 */
package com.lanvilix.tensei.ui.screens.player

import android.app.Activity
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlin.math.abs

/**
 * A double tap's seek by [skipMs] (negative goes back). Taps in the same direction within a second add up in the
 * "+Ns" indicator, which hides with the manual-seek flag 1.5 s after the last one.
 */
fun seekBy(
    exoPlayer: ExoPlayer,
    scope: CoroutineScope,
    currentPosition: MutableLongState,
    bufferedPosition: MutableLongState,
    duration: MutableLongState,
    isManuallySeeking: MutableState<Boolean>,
    seekRetryCount: MutableIntState,
    skipIndicatorText: MutableState<String>,
    skipIsForward: MutableState<Boolean>,
    showSkipIndicator: MutableState<Boolean>,
    lastTapTime: MutableLongState,
    accumulatedSkipMs: MutableLongState,
    isTorrentStream: Boolean,
    onTorrentSeek: ((Long, Long) -> Unit)?,
    maxBufferedPosition: MutableLongState,
    hasError: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    isBuffering: MutableState<Boolean>,
    sliderValue: MutableFloatState,
    skipResetJob: MutableState<Job?>,
    skipMs: Long,
) {
    val now = System.currentTimeMillis()
    val forward = skipMs > 0
    // A tap adds to the total only while the label is still shown, points the same way and comes
    // under 1000 ms after the last tap. For example, two +10000 taps 400 ms apart give 20000 and
    // "+20s", while a back tap after them starts over at its own step.
    val adds = showSkipIndicator.value && skipIsForward.value == forward && now - lastTapTime.longValue < 1000L
    accumulatedSkipMs.longValue = if (adds) accumulatedSkipMs.longValue + skipMs else skipMs
    lastTapTime.longValue = now
    skipIsForward.value = forward
    // Integer division drops the remainder, so -25000 shows "-25s" and a 500 ms step shows "+0s".
    skipIndicatorText.value = "${if (forward) "+" else "-"}${abs(accumulatedSkipMs.longValue) / 1000}s"
    showSkipIndicator.value = true
    // A duration of zero or less means the length is not known, so the target is only kept from
    // going below 0.
    val end = duration.longValue.takeIf { it > 0 } ?: Long.MAX_VALUE
    // Each tap moves by its own step from `currentPosition`. `performManualSeek` sets that value
    // to the target straight away, so quick taps build on the last target even before the player
    // reports.
    performManualSeek(
        scope, bufferedPosition, duration, isManuallySeeking, seekRetryCount, exoPlayer, isTorrentStream, onTorrentSeek,
        maxBufferedPosition, hasError, playbackError, isBuffering, currentPosition, sliderValue, skipResetJob,
        (currentPosition.longValue + skipMs).coerceIn(0L, end),
    )
    // This cancels the timer `performManualSeek` just started and puts one in its place that also
    // hides the label. It must come after that call, or the label would never be cleared.
    skipResetJob.value?.cancel()
    skipResetJob.value = scope.launch {
        clearManualSeekAfterDelay(isManuallySeeking)
        showSkipIndicator.value = false
        accumulatedSkipMs.longValue = 0L
    }
}

/** Seeks to [targetPosition] as the user chose it: the bar shows it at once and polling waits until the seek settles. */
fun performManualSeek(
    coroutineScope: CoroutineScope,
    bufferedPosition: MutableLongState,
    duration: MutableLongState,
    isManuallySeeking: MutableState<Boolean>,
    seekRetryCount: MutableIntState,
    exoPlayer: ExoPlayer,
    isTorrentStream: Boolean,
    onTorrentSeek: ((Long, Long) -> Unit)?,
    maxBufferedPosition: MutableLongState,
    hasError: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    isBuffering: MutableState<Boolean>,
    currentPosition: MutableLongState,
    sliderValue: MutableFloatState,
    skipResetJob: MutableState<Job?>,
    targetPosition: Long,
) {
    // The flag and the retry count are set before the seek so anything that reads them sees a
    // fresh manual seek.
    isManuallySeeking.value = true
    seekRetryCount.intValue = 0
    // Position and slider show the target at once rather than the player's older position.
    currentPosition.longValue = targetPosition
    sliderValue.floatValue = targetPosition.toFloat()
    seekToPosition(
        exoPlayer, isTorrentStream, onTorrentSeek, bufferedPosition, maxBufferedPosition, isManuallySeeking, hasError,
        playbackError, isBuffering, targetPosition,
    )
    // Cancelling the earlier timer stops it from clearing the flag while this newer seek is still
    // settling.
    skipResetJob.value?.cancel()
    skipResetJob.value = coroutineScope.launch { clearManualSeekAfterDelay(isManuallySeeking) }
}

/**
 * Seeks the player. A torrent stream first asks the engine for the pieces from [positionMs] when that lies past what
 * was downloaded; a target past the buffer shows buffering until the player reports again.
 */
fun seekToPosition(
    exoPlayer: ExoPlayer,
    isTorrentStream: Boolean,
    onTorrentSeek: ((Long, Long) -> Unit)?,
    bufferedPosition: MutableLongState,
    maxBufferedPosition: MutableLongState,
    isManuallySeeking: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    isBuffering: MutableState<Boolean>,
    positionMs: Long,
) {
    isManuallySeeking.value = true
    // A seek clears any earlier playback error, so the player can try again from the new position.
    hasError.value = false
    playbackError.value = null
    // The engine is asked only when the target lies past the furthest point ever buffered. It gets
    // the player's own duration, not the `duration` state.
    if (isTorrentStream && positionMs > maxBufferedPosition.longValue) onTorrentSeek?.invoke(positionMs, exoPlayer.duration)
    // This only turns buffering on; it stays on until other code clears it.
    if (positionMs > bufferedPosition.longValue) isBuffering.value = true
    exoPlayer.seekTo(positionMs)
}

/** Full screen hides the system bars (they come back with a swipe); otherwise they show. */
fun applyFullscreenWindow(activity: Activity, isFullscreen: Boolean) {
    val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
    if (isFullscreen) {
        // The swipe behaviour is set before hiding, so the bars come back for a moment and then
        // hide again.
        controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller.hide(WindowInsetsCompat.Type.systemBars())
    } else {
        controller.show(WindowInsetsCompat.Type.systemBars())
    }
}

/**
 * These helpers only read or write one state holder each, with no other effect.
 */
internal fun readHasError(hasError: MutableState<Boolean>): Boolean = hasError.value

internal fun readShowControls(showControls: MutableState<Boolean>): Boolean = showControls.value

internal fun writeShowControls(showControls: MutableState<Boolean>, value: Boolean) {
    showControls.value = value
}

internal fun readShowSkipIndicator(showSkipIndicator: MutableState<Boolean>): Boolean = showSkipIndicator.value

internal fun writeControlsVisible(controlsVisible: MutableState<Boolean>, value: Boolean) {
    controlsVisible.value = value
}

internal fun readLastRightTapTime(lastRightTapTime: MutableLongState): Long = lastRightTapTime.longValue

internal fun writeLastRightTapTime(lastRightTapTime: MutableLongState, value: Long) {
    lastRightTapTime.longValue = value
}

internal fun writeSelectedQuality(selectedQuality: MutableState<String>, value: String) {
    selectedQuality.value = value
}
