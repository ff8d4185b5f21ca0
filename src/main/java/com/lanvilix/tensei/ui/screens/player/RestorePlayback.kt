/*
 * Turns on playWhenReady once the prepared player reaches STATE_READY. It sets hasRestoredPosition
 * so repeat calls do nothing until preparePlayback resets it.
 */
package com.lanvilix.tensei.ui.screens.player

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

suspend fun restorePlayback(
    exoPlayer: ExoPlayer,
    hasPlaybackStarted: MutableState<Boolean>,
    hasRestoredPosition: MutableState<Boolean>
) {
    if (exoPlayer.playbackState == Player.STATE_READY && hasPlaybackStarted.value && !hasRestoredPosition.value) {
        hasRestoredPosition.value = true
        exoPlayer.playWhenReady = true
    }
}
