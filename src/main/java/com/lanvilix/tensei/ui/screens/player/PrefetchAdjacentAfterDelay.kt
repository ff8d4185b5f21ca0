/*
 * Triggers the adjacent-episode prefetch once, five seconds after playback is seen running, unless
 * this is the latest episode, an error is set or no callback exists.
 */
package com.lanvilix.tensei.ui.screens.player

import kotlinx.coroutines.delay
import kotlin.time.Duration.Companion.milliseconds

suspend fun prefetchAdjacentAfterDelay(
    onPrefetchAdjacent: (() -> Unit)?,
    isLatestEpisode: Boolean,
    isPlaying: androidx.compose.runtime.MutableState<Boolean>,
    hasTriggeredPrefetch: androidx.compose.runtime.MutableState<Boolean>,
    hasError: androidx.compose.runtime.MutableState<Boolean>
) {
    // Start prefetch after a short delay, then re-check the playback state.
    if (
        isPlaying.value &&
        !hasTriggeredPrefetch.value &&
        !hasError.value &&
        onPrefetchAdjacent != null &&
        !isLatestEpisode
    ) {
        delay(5000.milliseconds)
        // Re-checks after the wait because playback may have stopped, failed or already prefetched
        // in the meantime.
        if (!hasTriggeredPrefetch.value && isPlaying.value && !hasError.value) {
            hasTriggeredPrefetch.value = true
            onPrefetchAdjacent()
        }
    }
}
