/*
 * Decides on each call whether to auto-skip the intro or credits, or to show their skip buttons,
 * from the current position in whole seconds and the effective timestamps. Intro and credits
 * follow the same pattern. An auto-skip fires once per flag. Otherwise a button appears on entry
 * and stays for at least five seconds, and leaving the range resets the entry time. The caller
 * owns all the state and must call this repeatedly as the position changes.
 */
package com.lanvilix.tensei.ui.screens.player

import android.util.Log
import android.content.Context

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.media3.exoplayer.ExoPlayer

import com.lanvilix.tensei.data.models.EpisodeTimestamps
import com.lanvilix.tensei.util.toast

internal fun updateSkipButtons(
    autoSkipOpening: Boolean,
    exoPlayer: ExoPlayer,
    onNextEpisode: (() -> Unit)?,
    autoSkipEnding: Boolean,
    isLatestEpisode: Boolean,
    context: Context,
    hasError: MutableState<Boolean>,
    isChangingServer: MutableState<Boolean>,
    isDragging: MutableState<Boolean>,
    effectiveTimestamps: State<EpisodeTimestamps>,
    currentPosition: MutableLongState,
    hasSkippedIntro: MutableState<Boolean>,
    isManuallySeeking: MutableState<Boolean>,
    introEnteredTime: MutableLongState,
    controlsVisible: MutableState<Boolean>,
    isPlaying: MutableState<Boolean>,
    showSkipOpeningButton: MutableState<Boolean>,
    hasSkippedOutro: MutableState<Boolean>,
    creditsEnteredTime: MutableLongState,
    showSkipEndingButton: MutableState<Boolean>
) {
    // Nothing changes during an error, a server switch or a seek-bar drag, so both buttons keep
    // their last visibility.
    if (hasError.value || isChangingServer.value || isDragging.value) return

    val timestamps = effectiveTimestamps.value
    // Integer division drops the milliseconds, so 89,999 ms counts as second 89.
    val posSec = currentPosition.longValue / 1000
    val minDisplayMs = 5000L

    // Both ends are needed; if either is missing, the opening button is left as it was.
    if (timestamps.introStart != null && timestamps.introEnd != null) {
        // The end is exclusive: with an intro of 90–180, second 180 is outside, so the seek to
        // introEnd lands just past the range.
        if (posSec >= timestamps.introStart!! && posSec < timestamps.introEnd!!) {
            // hasSkippedIntro limits the jump to one skip, and a manual seek back into the intro
            // is not skipped again.
            if (autoSkipOpening && !hasSkippedIntro.value && !isManuallySeeking.value) {
                exoPlayer.seekTo(timestamps.introEnd!! * 1000L)
                hasSkippedIntro.value = true
            }
            if (!autoSkipOpening) {
                // Zero means not inside the intro, so the entry time is stamped only on the first
                // call inside the range.
                if (introEnteredTime.longValue == 0L) {
                    introEnteredTime.longValue = System.currentTimeMillis()
                    Log.d("SkipButton", "enterIntro: pos=$posSec t=${introEnteredTime.longValue}")
                }
                // For example, entry at 10,000 ms and a current time of 13,000 ms gives 3,000,
                // which is under the limit, so the button shows; at 15,000 it no longer qualifies
                // by time.
                val elapsed = System.currentTimeMillis() - introEnteredTime.longValue
                // Hidden only once playing with hidden controls for at least 5 seconds
                val shouldShow = controlsVisible.value || !isPlaying.value || elapsed < minDisplayMs
                Log.d("SkipButton", "opening: pos=$posSec introTime=$elapsed controls=${controlsVisible.value} isPlaying=${isPlaying.value} show=$shouldShow")
                showSkipOpeningButton.value = shouldShow
            } else {
                showSkipOpeningButton.value = false
            }
        } else {
            if (introEnteredTime.longValue != 0L) {
                Log.d("SkipButton", "exitIntro: pos=$posSec")
            }
            // Resetting on every call outside the range means that entering the intro again
            // restarts the five-second window.
            introEnteredTime.longValue = 0L
            showSkipOpeningButton.value = false
        }
    }

    // Credits need a next-episode callback; without one, the ending button is never updated here.
    if (timestamps.creditsStart != null && onNextEpisode != null) {
        // There is no end bound, so everything from creditsStart to the end of the episode counts
        // as credits.
        if (posSec >= timestamps.creditsStart!!) {
            if (autoSkipEnding && !hasSkippedOutro.value && !isManuallySeeking.value) {
                // On the latest episode there is nothing to advance to, so only a toast appears,
                // and hasSkippedOutro still stops it from repeating.
                if (isLatestEpisode) {
                    context.toast("Latest episode watched")
                } else {
                    onNextEpisode()
                }
                hasSkippedOutro.value = true
            }
            if (!autoSkipEnding) {
                if (creditsEnteredTime.longValue == 0L) {
                    creditsEnteredTime.longValue = System.currentTimeMillis()
                    Log.d("SkipButton", "enterCredits: pos=$posSec t=${creditsEnteredTime.longValue}")
                }
                val elapsed = System.currentTimeMillis() - creditsEnteredTime.longValue
                // Same rule as the opening button: it shows while the controls are visible, while
                // playback is paused, or for five seconds after entry.
                val shouldShow = controlsVisible.value || !isPlaying.value || elapsed < minDisplayMs
                Log.d("SkipButton", "ending: pos=$posSec creditsTime=$elapsed controls=${controlsVisible.value} isPlaying=${isPlaying.value} show=$shouldShow")
                showSkipEndingButton.value = shouldShow
            } else {
                showSkipEndingButton.value = false
            }
        } else {
            if (creditsEnteredTime.longValue != 0L) {
                Log.d("SkipButton", "exitCredits: pos=$posSec")
            }
            creditsEnteredTime.longValue = 0L
            showSkipEndingButton.value = false
        }
    }
}
