/*
 * Calls the next-extension-episode prefetch callback, if one is given, once playback has started
 * and at least one extension server exists.
 */
package com.lanvilix.tensei.ui.screens.player

import com.lanvilix.tensei.data.models.ServerInfo

suspend fun prefetchNextExtensionEpisode(
    extensionServers: List<ServerInfo>,
    onPrefetchNextExtensionEpisode: (() -> Unit)?,
    hasPlaybackStarted: androidx.compose.runtime.MutableState<Boolean>
) {
    if (hasPlaybackStarted.value && extensionServers.isNotEmpty()) {
        onPrefetchNextExtensionEpisode?.invoke()
    }
}
