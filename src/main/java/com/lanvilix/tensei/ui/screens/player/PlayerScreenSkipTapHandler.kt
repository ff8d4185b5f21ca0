/*
 * Builds a pointer handler where a single tap toggles the controls and a quick repeat tap seeks
 * forward. Every tap is ignored while an error flag is set. Otherwise the handler compares the
 * current time with the last recorded tap and then stores the new time. Most parameters are not
 * used here directly and are passed unchanged to seekBy, together with the skip length.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.media3.exoplayer.ExoPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

/**
 * Two taps count as a double tap when they are under 300 ms apart by wall clock. The first tap has
 * already toggled the controls because it cannot know a second tap will follow. The time is stored
 * after every tap, so a third quick tap seeks again, e.g. taps at 0, 200 and 400 ms give one
 * toggle and two seeks.
 */
internal fun playerScreenSkipTapHandler(
    forwardSkipSeconds: Int,
    hasError: MutableState<Boolean>,
    lastRightTapTime: MutableLongState,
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
    playbackError: MutableState<String?>,
    isBuffering: MutableState<Boolean>,
    sliderValue: MutableFloatState,
    skipResetJob: MutableState<Job?>,
    showControls: MutableState<Boolean>
): PointerInputEventHandler =
    PointerInputEventHandler { detectTapGestures(onTap = { _ ->
                    if (readHasError(hasError)) return@detectTapGestures
                    val now = System.currentTimeMillis()
                    val isDoubleTap = now - readLastRightTapTime(lastRightTapTime) < 300
                    if (isDoubleTap) {
                        // The skip length is whole seconds turned into a Long of milliseconds,
                        // e.g. 10 becomes 10000. The Long literal keeps the product from
                        // overflowing Int.
                        seekBy(
                            exoPlayer = exoPlayer,
                            scope = scope,
                            currentPosition = currentPosition,
                            bufferedPosition = bufferedPosition,
                            duration = duration,
                            isManuallySeeking = isManuallySeeking,
                            seekRetryCount = seekRetryCount,
                            skipIndicatorText = skipIndicatorText,
                            skipIsForward = skipIsForward,
                            showSkipIndicator = showSkipIndicator,
                            lastTapTime = lastTapTime,
                            accumulatedSkipMs = accumulatedSkipMs,
                            isTorrentStream = isTorrentStream,
                            onTorrentSeek = onTorrentSeek,
                            maxBufferedPosition = maxBufferedPosition,
                            hasError = hasError,
                            playbackError = playbackError,
                            isBuffering = isBuffering,
                            sliderValue = sliderValue,
                            skipResetJob = skipResetJob,
                            skipMs = forwardSkipSeconds * 1000L
                        )
                    } else {
                        // A lone tap flips showControls, but the visibility effect still keeps the
                        // controls shown while a skip indicator is active.
                        writeShowControls(showControls, !readShowControls(showControls))
                    }
                    writeLastRightTapTime(lastRightTapTime, now)
                }) }
