package com.lanvilix.tensei.ui.screens.player

import kotlinx.coroutines.launch
import kotlinx.coroutines.CoroutineScope
import androidx.media3.exoplayer.ExoPlayer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.MutableIntState
import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

private suspend fun handleServerChange(serverChangeTrigger: MutableIntState) {
    // Short delay before bumping the server change trigger
    delay(50.milliseconds)

    // Incrementing always changes the value, so observers see every request.
    serverChangeTrigger.intValue++
}

/**
 * Switches to another server of the app's own list: the position is saved, the screen shows a server change
 * instead of the old error, and the server is asked for by its id and dub/sub category.
 */
suspend fun handleServerChange(
    exoPlayer: ExoPlayer,
    onSavePosition: (Long, Long) -> Unit,
    onPositionSaved: (Long) -> Unit,
    scope: CoroutineScope,
    onServerChange: (String, String) -> Unit,
    isChangingServer: MutableState<Boolean>,
    hasPlaybackStarted: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    serverChangeTrigger: MutableIntState,
    serverId: String,
    category: String,
) {
    onSavePosition(exoPlayer.currentPosition, exoPlayer.duration)
    onPositionSaved(exoPlayer.currentPosition)
    isChangingServer.value = true
    hasPlaybackStarted.value = false
    hasError.value = false
    playbackError.value = null
    scope.launch { onServerChange(serverId, category) }
    handleServerChange(serverChangeTrigger)
}
