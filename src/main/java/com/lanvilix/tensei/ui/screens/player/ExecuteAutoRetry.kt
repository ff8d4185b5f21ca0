/*
 * Runs a queued automatic retry. It takes the pending server id, resets the playback and error
 * flags, and empties the player. It then passes the server switch to the extension callback or to
 * handleServerChange.
 */
package com.lanvilix.tensei.ui.screens.player

import android.util.Log
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.media3.exoplayer.ExoPlayer
import com.lanvilix.tensei.data.models.ServerInfo
import kotlinx.coroutines.CoroutineScope

suspend fun executeAutoRetry(
    exoPlayer: ExoPlayer,
    extensionServers: List<ServerInfo>,
    onExtensionServerChange: ((String) -> Unit)?,
    currentCategory: String,
    pendingAutoRetry: MutableState<String?>,
    isChangingServer: MutableState<Boolean>,
    hasPlaybackStarted: MutableState<Boolean>,
    hasError: MutableState<Boolean>,
    playbackError: MutableState<String?>,
    onSavePosition: (Long, Long) -> Unit,
    onPositionSaved: (Long) -> Unit,
    scope: CoroutineScope,
    onServerChange: (String, String) -> Unit,
    serverChangeTrigger: MutableIntState
) {
    // Returns at once when no retry is pending. Clearing the slot before switching means each
    // queued id is used only once.
    val retryServerId = pendingAutoRetry.value ?: return
    pendingAutoRetry.value = null

    Log.d("PlayerScreen", "Executing auto-retry for server: $retryServerId")

    isChangingServer.value = true
    hasPlaybackStarted.value = false
    hasError.value = false
    playbackError.value = null

    // Stopping and removing the media items drops the failed stream before the retried server
    // loads.
    exoPlayer.stop()
    exoPlayer.clearMediaItems()

    // With extension servers, only onExtensionServerChange gets the id, and nothing is called when
    // it is null. Otherwise handleServerChange receives the id together with currentCategory.
    if (extensionServers.isNotEmpty()) {
        onExtensionServerChange?.invoke(retryServerId)
    } else {
        handleServerChange(
            exoPlayer,
            onSavePosition,
            onPositionSaved,
            scope,
            onServerChange,
            isChangingServer,
            hasPlaybackStarted,
            hasError,
            playbackError,
            serverChangeTrigger,
            retryServerId,
            currentCategory
        )
    }
}
